/*
 * Stand-in for Star Micronics' StarIO SDK, which no registry serves.
 */
package com.starmicronics.stario;

public class StarPrinterStatus {
    /** True when the connection to the printer is lost. */
    public boolean offline;

    StarPrinterStatus(boolean offline) {
        this.offline = offline;
    }
}
