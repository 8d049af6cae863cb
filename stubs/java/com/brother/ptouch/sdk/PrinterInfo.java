/*
 * Stand-in for com.brother.ptouch.sdk.PrinterInfo of the Brother Print SDK for Android, which no
 * package registry serves. Only the fields and enum values this app uses are declared.
 */
package com.brother.ptouch.sdk;

public class PrinterInfo {

	public enum Model { PJ_663, PJ_763 }

	public enum Port { BLUETOOTH }

	public enum PaperSize { A4 }

	public enum Orientation { PORTRAIT, LANDSCAPE }

	public enum Halftone { PATTERNDITHER, ERRORDIFFUSION, THRESHOLD }

	public enum PrintMode { FIT_TO_PAGE }

	public enum PjFeedMode { PJ_FEED_MODE_FIXEDPAGE }

	public enum Align { CENTER }

	public enum VAlign { MIDDLE }

	/** Progress messages posted to the handler given to Printer.setMessageHandle (as msg.obj). */
	public enum Msg {
		MESSAGE_START_COMMUNICATION, MESSAGE_START_CREATE_DATA, MESSAGE_START_SEND_DATA, MESSAGE_END_SEND_DATA,
		MESSAGE_PRINT_ERROR, MESSAGE_END_COMMUNICATION, MESSAGE_PAPER_EMPTY, MESSAGE_START_COOLING, MESSAGE_END_COOLING
	}

	public enum ErrorCode {
		ERROR_NONE, ERROR_NOT_SAME_MODEL, ERROR_BROTHER_PRINTER_NOT_FOUND, ERROR_PAPER_EMPTY, ERROR_BATTERY_EMPTY,
		ERROR_COMMUNICATION_ERROR, ERROR_OVERHEAT, ERROR_PAPER_JAM, ERROR_HIGH_VOLTAGE_ADAPTER, ERROR_CHANGE_CASSETTE,
		ERROR_FEED_OR_CASSETTE_EMPTY, ERROR_SYSTEM_ERROR, ERROR_NO_CASSETTE, ERROR_WRONG_CASSETTE_DIRECT,
		ERROR_CREATE_SOCKET_FAILED, ERROR_CONNECT_SOCKET_FAILED, ERROR_GET_OUTPUT_STREAM_FAILED,
		ERROR_GET_INPUT_STREAM_FAILED, ERROR_CLOSE_SOCKET_FAILED, ERROR_OUT_OF_MEMORY, ERROR_SET_OVER_MARGIN,
		ERROR_NO_SD_CARD, ERROR_FILE_NOT_SUPPORTED, ERROR_EVALUATION_TIMEUP, ERROR_WRONG_CUSTOM_INFO, ERROR_NO_ADDRESS,
		ERROR_NOT_MATCH_ADDRESS, ERROR_FILE_NOT_FOUND, ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL,
		ERROR_TEMPLATE_NOT_TRANS_MODEL, ERROR_COVER_OPEN, ERROR_WRONG_LABEL, ERROR_PORT_NOT_SUPPORTED,
		ERROR_WRONG_TEMPLATE_KEY
	}

	public static class Margin {
		public int left;
		public int top;
	}

	public Model printerModel;
	public Port port;
	public String ipAddress = "";
	public String macAddress = "";
	public PaperSize paperSize;
	public Orientation orientation;
	public int numberOfCopies = 1;
	public Halftone halftone;
	public PrintMode printMode;
	public boolean pjCarbon;
	public int pjDensity;
	public PjFeedMode pjFeedMode;
	public Align align;
	public VAlign valign;
	public Margin margin = new Margin();
	public int customPaperWidth;
	public int customPaperLength;
	public int customFeed;
	public int rjDensity;
	public boolean rotate180;
	public boolean peelMode;
}
