/*
 * Stand-in for Epson's ePOS2 SDK, which no registry serves.
 */
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
