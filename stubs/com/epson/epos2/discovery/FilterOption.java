/*
 * Stand-in for Epson's ePOS2 SDK, which no registry serves.
 */
package com.epson.epos2.discovery;

public class FilterOption {
    /** 0 for every kind of device, 1 for printers. */
    int deviceType;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
