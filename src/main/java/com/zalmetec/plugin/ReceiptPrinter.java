/*
 * Turns print requests into printer commands and sends them through a Printer. A request is either
 * an array of command arrays or an order object that is laid out as a fixed receipt; in both cases
 * the document is built first, and then printData connects, checks the printer and sends. The
 * object registers itself as the printer's listener, so the printer's result passes through
 * onPtrReceive, which disconnects and then forwards the result to the caller's listener. An
 * exception while building or sending clears the command buffer and reports CODE_FAILURE with the
 * exception's message.
 */
package com.zalmetec.plugin;

import android.util.Log;
import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReceiptPrinter implements PrintListener{
    private static final String TAG = "ReceiptPrinter";
    private static final String EOL = "\n";

    /**
     * The caller's listener for the current job; the print overloads set it before any command is
     * built, so results can be forwarded.
     */
    PrintListener mPrintListener;
    String address;
    Printer mPrinter;

    public ReceiptPrinter(String address, Printer printer) {
        super();
        this.address = address;
        this.mPrinter = printer;

        // Registering here routes the printer's send result through onPtrReceive below.
        this.mPrinter.setPrintEventListener(this);

        // if ip only and not prefixed with target info, assume to use ethernet
        if (Patterns.IP_ADDRESS.matcher(this.address).matches()) {
            // Addresses that already carry a prefix do not match the IP pattern and are used
            // unchanged.
            this.address = "TCP:" + this.address;
        }
    }

    public void print (String jsonData, PrintListener listener) {
        try {
            // A null string passes null on, and the object overload then fails inside its try and
            // reports CODE_FAILURE.
            print(jsonData != null ?	((JSONObject)new JSONTokener(jsonData).nextValue()) : null, listener);
        } catch (JSONException | ClassCastException e) {
            // Plain words parse as a string, not an object.
            mPrinter.logError("Failed to parse json data", e);

            // The parse failure goes straight to the given listener; no connection has been made
            // at this point.
            listener.onPtrReceive(PrintListener.CODE_FAILURE, "Failed to parse json data: " + e.getMessage());
        }
    }

    public void print (JSONObject jsonData, PrintListener listener) {
        try {
            mPrintListener = listener;
            createReceiptData(jsonData);
            printData();
        } catch (Exception e) {
            mPrinter.logError("Printing failed", e);
            // finalizeObject empties the command buffer and detaches this listener, so a
            // half-built document is not carried into the next job.
            finalizeObject();

            listener.onPtrReceive(PrintListener.CODE_FAILURE, e.getMessage());
        }
    }

    public void print(JSONArray commands, PrintListener listener) {
        try {
            mPrintListener = listener;
            createReceiptData(commands);
            printData();
        } catch (Exception e) {
            mPrinter.logError("Printing failed", e);
            finalizeObject();

            listener.onPtrReceive(PrintListener.CODE_FAILURE, e.getMessage());
        }
    }

    /**
     * Each element must be an array whose first string names a command and whose later elements
     * are its arguments, e.g. ["setTextToPrint", "Total"]; names not handled in the switch are
     * skipped without error, while a malformed element makes getJSONArray or getString throw and
     * fails the whole job.
     */
    private boolean createReceiptData(JSONArray printData) throws Exception {
        mPrinter.beginDocument();
        for (int i = 0; i < printData.length(); i++) {
            JSONArray command = printData.getJSONArray(i);
            String cmd = command.getString(0);
            switch (cmd) {
                case "setFontBold":
                    // Bold sets only the bold slot to PARAM_TRUE and leaves reverse, underline and
                    // italic at PARAM_DEFAULT; setFontNormal below puts all four slots at
                    // PARAM_DEFAULT.
                    mPrinter.addTextStyle(Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_TRUE, Printer.PARAM_DEFAULT);
                    break;
                case "setFontNormal":
                    mPrinter.addTextStyle(Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT);
                    break;
                case "setAlignRight":
                    mPrinter.addTextAlign(Printer.ALIGN_RIGHT);
                    break;
                case "setAlignCenter":
                    mPrinter.addTextAlign(Printer.ALIGN_CENTER);
                    break;
                case "setAlignLeft":
                    mPrinter.addTextAlign(Printer.ALIGN_LEFT);
                    break;
                case "setSmallFontSize":
                    mPrinter.addTextSize(1, 1);
                    break;
                case "setNormalFontSize":
                    mPrinter.addTextSize(1, 1);
                    break;
                case "setLargeFontSize":
                    mPrinter.addTextSize(2, 2);
                    break;
                case "setLineFeed":
                    try {
                        // The count defaults to 1: ["setLineFeed"] feeds 1 line, ["setLineFeed",
                        // 3] feeds 3, and a non-numeric value is logged and the command skipped.
                        int line = Integer.parseInt(command.optString(1, "1"));
                        mPrinter.addFeedLine(line);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "createReceiptData: Invalid feed param " + command.optString(1));
                    }
                    break;
                case "setBarCode":
                    String printValue = command.getString(1);
                    Printer.BarcodeType barCodeType = Printer.BarcodeType.CODE39;

                    try {
                        // The third element is required and must exactly match an enum constant,
                        // CODE39 or QR; any other name falls back to CODE39, while a missing
                        // element throws a JSONException that fails the job.
                        barCodeType = Printer.BarcodeType.valueOf(command.getString(2));
                    } catch (IllegalArgumentException ignored) {
                        // Set default code39
                    }

                    mPrinter.addBarCode(printValue, barCodeType);
                    break;
                case "setImage":
                    String imageData = command.getString(1);
                    // Width is optional; without a third element, null is passed to addImage.
                    Integer width = command.length() > 2 ? command.getInt(2) : null;

                    mPrinter.addImage(imageData, width);
                    break;
                case "setCut":
                    mPrinter.addCut(Printer.CUT_FEED);
                    break;
                case "setTextToPrint":
                    String text = command.getString(1);
                    // A newline is appended unless the third element is true: ["setTextToPrint",
                    // "A"] sends "A\n", while ["setTextToPrint", "A", true] sends "A".
                    if (!command.optBoolean(2)) {
                        text += EOL;
                    }
                    mPrinter.addText(text);
                    break;
                case "setTextEncode":
                    String encoding = command.getString(1);
                    mPrinter.setEncoding(encoding);
                    break;
            }
        }
        mPrinter.endDocument();

        return true;
    }

    /**
     * Lays out a receipt from {"data": {"venue": ..., "order": ...}}: a centred header with the
     * venue name, "#" plus the order id, the user's first and last name and the verification code,
     * then a left-aligned item list and optional notes, and a footer with pickup time or creation
     * time and the pickup slot, ending with two feed lines and a cut.
     */
    private boolean createReceiptData(JSONObject printData) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONObject venue;
        JSONObject order;
        JSONObject user;

        mPrinter.beginDocument();
        mPrinter.addTextAlign(Printer.ALIGN_CENTER);

        mPrinter.addFeedLine(1);

        printData = printData.optJSONObject("data");
        venue = printData.optJSONObject("venue");
        order = printData.optJSONObject("order");
        user = order.optJSONObject("user");

        // The header lines collect in sb and reach the printer in a single addText call inside the
        // order block, after both feed lines queued before it.
        if (venue != null) {
            sb.append(venue.optString("name"));
            sb.append(EOL);
        }

        if (order != null) {
            sb.append("#");
            // optLong yields 0 when id is absent, so that line then reads "#0".
            sb.append(order.optLong("id"));
            sb.append(EOL);

            mPrinter.addFeedLine(1);
        }

        if (user != null) {
            sb.append(user.optString("firstName"));
            sb.append(" ");
            sb.append(user.optString("lastName"));
            sb.append(EOL);
        }

        if (order != null) {
            sb.append(order.optString("verificationCode"));
            sb.append(EOL);
            sb.append("--------------------------------\n");
            mPrinter.addText(sb.toString());
            sb.delete(0, sb.length());

            mPrinter.addTextAlign(Printer.ALIGN_LEFT);

            JSONArray items = order.optJSONArray("items");

            if (items != null) {

                for (int i = 0; i < items.length(); i++) {
                    // Each item prints as a tab, the quantity (default 1), " x " and the
                    // upper-cased name, e.g. {"qty":2,"name":"Tea"} gives "\t2 x TEA".
                    JSONObject item = items.getJSONObject(i);

                    sb.append("\t");
                    sb.append(item.optInt("qty", 1));
                    sb.append(" x ");
                    sb.append(upper(item.optString("name")));
                    sb.append(EOL);

                    mPrinter.addText(sb.toString());
                    sb.delete(0, sb.length());

                    JSONArray modifiers = item.optJSONArray("modifiers");

                    // All modifiers of one item are joined and sent in one addText call, each as
                    // an indented "+ NAME" line.
                    if (modifiers != null) {
                        for (int k = 0; k < modifiers.length(); k++) {
                            JSONObject modifier = modifiers.getJSONObject(k);

                            sb.append("\t    + ");
                            sb.append(upper(modifier.optString("name")));
                            sb.append(EOL);
                        }

                        mPrinter.addText(sb.toString());
                        sb.delete(0, sb.length());
                    }
                }
            }

            // optString returns the fallback only for a missing key; an explicit JSON null comes
            // back as the text "null", so both cases are excluded.
            String notes = order.optString("notes", null);
            if (notes != null && !"null".equals(notes)) {
                mPrinter.addText("\t--------------------------------\n");
                mPrinter.addText("\t" + notes + EOL);
            }
        }

        mPrinter.addFeedLine(1);
        mPrinter.addText("\t--------------------------------\n");
        mPrinter.addTextAlign(Printer.ALIGN_LEFT);

        // pickupTime takes precedence over created, and pickupSlot is printed in addition to
        // whichever of those is present: with pickupTime "12:30" and pickupSlot "B", the footer
        // text is "\t12:30\n\tB\n".
        String pickupTime = order.optString("pickupTime", null);
        String pickupSlot = order.optString("pickupSlot", null);
        String created = order.optString("created", null);

        if (pickupTime != null && !"null".equals(pickupTime)) {
            sb.append("\t");
            sb.append(pickupTime);
            sb.append(EOL);
        } else if (created != null && !"null".equals(created)) {
            sb.append("\t");
            sb.append(created);
            sb.append(EOL);
        }

        if (pickupSlot != null && !"null".equals(pickupSlot)) {
            sb.append("\t");
            sb.append(pickupSlot);
            sb.append(EOL);
        }

        mPrinter.addText(sb.toString());
        sb.delete(0, sb.length());

        mPrinter.addFeedLine(2);
        mPrinter.addCut(Printer.CUT_FEED);
        mPrinter.endDocument();

        return true;
    }

    /**
     * Returns null for null input instead of throwing.
     */
    private String upper(String text) {
        if (text == null) return null;
        return text.toUpperCase();
    }

    @SuppressWarnings("unused")
    private boolean createReceiptData() throws Exception {
        StringBuilder sb = new StringBuilder();

        mPrinter.beginDocument();
        mPrinter.addTextAlign(Printer.ALIGN_CENTER);

        mPrinter.addFeedLine(1);
        sb.append("THE STORE 123 (555) 555 \u2013 5555\n");
        sb.append("STORE DIRECTOR \u2013 John Smith\n");
        sb.append("\n");
        sb.append("7/01/07 16:58 6153 05 0191 134\n");
        sb.append("ST# 21 OP# 001 TE# 01 TR# 747\n");
        sb.append("------------------------------\n");

        mPrinter.addText(sb.toString());
        sb.delete(0, sb.length());

        sb.append("400 OHEIDA 3PK SPRINGF  9.99 R\n");
        sb.append("410 3 CUP BLK TEAPOT    9.99 R\n");
        sb.append("445 EMERIL GRIDDLE/PAN 17.99 R\n");
        sb.append("438 CANDYMAKER ASSORT   4.99 R\n");
        sb.append("474 TRIPOD              8.99 R\n");
        sb.append("433 BLK LOGO PRNTED ZO  7.99 R\n");
        sb.append("458 AQUA MICROTERRY SC  6.99 R\n");
        sb.append("493 30L BLK FF DRESS   16.99 R\n");
        sb.append("407 LEVITATING DESKTOP  7.99 R\n");
        sb.append("441 **Blue Overprint P  2.99 R\n");
        sb.append("476 REPOSE 4PCPM CHOC   5.49 R\n");
        sb.append("461 WESTGATE BLACK 25  59.99 R\n");
        sb.append("------------------------------\n");

        mPrinter.addText(sb.toString());
        sb.delete(0, sb.length());

        sb.append("SUBTOTAL                160.38\n");
        sb.append("TAX                      14.43\n");
        mPrinter.addText(sb.toString());
        sb.delete(0, sb.length());

        mPrinter.addTextSize(2, 2);
        mPrinter.addText("TOTAL    174.81\n");
        mPrinter.addTextSize(1, 1);
        mPrinter.addFeedLine(1);

        sb.append("CASH                    200.00\n");
        sb.append("CHANGE                   25.19\n");
        sb.append("------------------------------\n");

        mPrinter.addText(sb.toString());
        sb.delete(0, sb.length());

        sb.append("Purchased item total number\n");
        sb.append("Sign Up and Save !\n");
        sb.append("With Preferred Saving Card\n");

        mPrinter.addText(sb.toString());
        sb.delete(0, sb.length());

        mPrinter.addFeedLine(2);
        mPrinter.addCut(Printer.CUT_FEED);
        mPrinter.endDocument();

        return true;
    }

    private boolean connectPrinter() throws Exception {
        // PARAM_DEFAULT as the timeout leaves the actual value to the Printer implementation.
        mPrinter.connect(address, Printer.PARAM_DEFAULT);

        return true;
    }

    /**
     * Sends only when canPrint reports the printer ready; otherwise it disconnects, ignoring
     * errors, and throws "Check printer", which the print overloads turn into CODE_FAILURE. If
     * sendData throws, the connection is closed before the exception is rethrown. On success, the
     * result reaches onPtrReceive through the printer's listener, and that method handles the
     * disconnect.
     */
    private boolean printData() throws Exception {
        connectPrinter();

        if (mPrinter.canPrint()) {
            try {
                mPrinter.sendData(Printer.PARAM_DEFAULT);
                return true;
            } catch (Exception e) {
                try {
                    mPrinter.disconnect();
                } catch (Exception ex) {}
                throw e;
            }
        } else {
            try {
                mPrinter.disconnect();
            } catch (Exception e) {}

            throw new Exception("Check printer");
        }
    }

    public void disconnectPrinter() throws PrintException {
        // finally clears the buffer and detaches the listener even when disconnect throws.
        try {
            mPrinter.disconnect();
        } finally {
            finalizeObject();
        }
    }

    private void finalizeObject() {
        mPrinter.clearCommandBuffer();
        // Setting the listener to null detaches this object from the printer until a new
        // ReceiptPrinter registers again.
        mPrinter.setPrintEventListener(null);
    }

    @Override
    public void onPtrReceive(int code, String msg) {
        // The printer is disconnected before forwarding, and a disconnect failure is only logged,
        // so the caller still receives the original code and message.
        try {
            disconnectPrinter();
        } catch (PrintException e) {
            mPrinter.logError("Failed to disconnect printer", e);
        }

        if(mPrintListener != null){
            mPrintListener.onPtrReceive(code, msg);
        }
    }
}
