/*
 * Stand-in for com.brother.ptouch.sdk.PrinterStatus of the Brother Print SDK for Android, which no
 * package registry serves: the outcome of a print call.
 */
package com.brother.ptouch.sdk;

public class PrinterStatus {
	public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
