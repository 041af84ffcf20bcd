/*
 * Stand-in for Epson's ePOS2 SDK, which no registry serves.
 */
package com.epson.epos2.discovery;

/**
 * Lacks the SDK's IP, MAC and Bluetooth address getters.
 */
public class DeviceInfo {
    private final int deviceType;
    private final String deviceName;
    private final String target;

    DeviceInfo(int deviceType, String deviceName, String target) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.target = target;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getTarget() {
        return target;
    }
}
