/*
 * Stand-in for com.brother.ptouch.sdk.Printer of the Brother Print SDK for Android, which no
 * package registry serves. The printer is a Bluetooth device that is not here, so printImage
 * checks what the real call needs (printer model, port, Bluetooth adapter switched on, printer
 * address, paper settings, a drawable bitmap), posts the SDK progress messages to the handler
 * and answers ERROR_NONE without sending any data.
 */
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Handler;

public class Printer {

	private PrinterInfo printerInfo = new PrinterInfo();
	private BluetoothAdapter bluetoothAdapter;
	private Handler handler;
	private int what;

	public PrinterInfo getPrinterInfo() {
		return printerInfo;
	}

	public boolean setPrinterInfo(PrinterInfo info) {
		if (info == null) return false;
		printerInfo = info;
		return true;
	}

	public void setBluetooth(BluetoothAdapter adapter) {
		bluetoothAdapter = adapter;
	}

	public void setMessageHandle(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	public PrinterStatus printImage(Bitmap bitmap) {
		PrinterStatus status = new PrinterStatus();
		status.errorCode = check(bitmap);
		if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
			return status;
		}
		post(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION);
		post(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
		post(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
		post(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		post(PrinterInfo.Msg.MESSAGE_END_COMMUNICATION);
		return status;
	}

	private PrinterInfo.ErrorCode check(Bitmap bitmap) {
		PrinterInfo info = printerInfo;
		if (info.printerModel == null) return PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
		if (info.port != PrinterInfo.Port.BLUETOOTH) return PrinterInfo.ErrorCode.ERROR_PORT_NOT_SUPPORTED;
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			return PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
		}
		if (info.macAddress == null || info.macAddress.isEmpty()) return PrinterInfo.ErrorCode.ERROR_NO_ADDRESS;
		if (!BluetoothAdapter.checkBluetoothAddress(info.macAddress)) return PrinterInfo.ErrorCode.ERROR_NOT_MATCH_ADDRESS;
		if (info.paperSize == null || info.numberOfCopies < 1 || info.margin == null) {
			return PrinterInfo.ErrorCode.ERROR_WRONG_CUSTOM_INFO;
		}
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
		}
		return PrinterInfo.ErrorCode.ERROR_NONE;
	}

	private void post(PrinterInfo.Msg msg) {
		if (handler != null) handler.sendMessage(handler.obtainMessage(what, msg));
	}
}
