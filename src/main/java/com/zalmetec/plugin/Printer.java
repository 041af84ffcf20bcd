/*
 * Declares the printer operations that ReceiptPrinter drives, together with shared parameter
 * constants. ReceiptPrinter uses them in a set order: beginDocument, the add and setEncoding
 * calls, endDocument, then connect, canPrint, sendData and disconnect. Results are reported to the
 * listener set by setPrintEventListener.
 */
package com.zalmetec.plugin;

public interface Printer {

	/**
	 * ReceiptPrinter passes this both as a timeout and as a style value; StarPrinter.connect turns
	 * any timeout of zero or less, this -2 included, into 10000 ms.
	 */
	int PARAM_DEFAULT		= -2;
	int PARAM_FALSE			= 0;
	int PARAM_TRUE			= 1;

	int FONT_A				= 0;
	int FONT_B				= 1;

	int CUT_NO_FEED			= 0;
	int CUT_FEED			= 1;
	int CUT_RESERVE			= 2;

	int ALIGN_LEFT			= 0;
	int ALIGN_CENTER		= 1;
	int ALIGN_RIGHT			= 2;

	enum BarcodeType { CODE39, QR }

	void connect(String address, int timeout) throws PrintException;

	boolean canPrint();

	void sendData(int timeout) throws PrintException;

	void disconnect() throws PrintException;

	void clearCommandBuffer();

	void beginDocument() throws PrintException;
	void endDocument() throws PrintException;

	void addText(String text) throws PrintException;
	void addTextFont(int font) throws PrintException;
	void addTextSize(int width, int height) throws PrintException;
	void addTextAlign(int align) throws PrintException;
	void addTextStyle(int reverse, int underline, int bold, int italic) throws PrintException;

	void addFeedLine(int line) throws PrintException;
	void addImage(String imageData, Integer width) throws PrintException;
	void addCut(int cutType) throws PrintException;

	void addBarCode(String text, BarcodeType type) throws PrintException;

	void setEncoding(String encode) throws PrintException;

	void setPrintEventListener(PrintListener listener);

	void log(String message);

	void logError(String message, Throwable t);
}
