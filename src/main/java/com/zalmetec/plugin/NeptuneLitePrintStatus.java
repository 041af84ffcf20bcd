/*
 * Maps numeric printer status codes to readable descriptions. get scans every constant and returns
 * UNKNOWN for any unlisted code, e.g. get(-5) gives COVER_OPEN_ERROR and get(7) gives UNKNOWN.
 */
package com.zalmetec.plugin;

public enum NeptuneLitePrintStatus {
    SUCCESS(0, "Print success"),
    PRINTER_BUSY(1,"Printer is busy"),
    OUT_OF_PAPER(2,"Out of paper"),
    FORMAT_DATA_ERROR(3,"The format of print data packet error"),
    PRINTER_MALFUNCTIONS(4,"Printer malfunctions"),
    PRINTER_OVER_HEATS(8,"Printer over heats"),
    PRINTER_VOLTAGE_TOO_LOW(9,"Printer voltage is too low"),
    PRINTING_UNFINISHED(-16,"Printing is unfinished"),
    CUT_JAM_ERROR(-6,"Cut jam error (only support:E500,E800)"),
    COVER_OPEN_ERROR(-5,"Cover open error (only support:E500,E800)"),
    PRINTER_NOT_INSTALLED_FONT_LIBRARY(-4,"The printer has not installed font library"),
    DATA_PACKAGE_TOO_LONG(-2,"Data package is too long"),
    /**
     * get(999) also returns this constant, the same as any unlisted code.
     */
    UNKNOWN(999, "Unknown");

    private final int code;
    private final String description;

    private NeptuneLitePrintStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static NeptuneLitePrintStatus get(int code) {
        for (NeptuneLitePrintStatus details : NeptuneLitePrintStatus.values()) {
            if (details.code == code) {
                return details;
            }
        }

        return UNKNOWN;
    }

    /**
     * Only SUCCESS, code 0, counts as success; a null status throws NullPointerException.
     */
    public static boolean isSuccess(NeptuneLitePrintStatus status) {
        return status.equals(SUCCESS);
    }
}
