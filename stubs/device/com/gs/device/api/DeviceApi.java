// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.device.api;

import com.gs.device.entity.SystemInfo;

/**
 * Device information. The phone model comes from the system property {@code gs.product}
 * (default "GXV3350"), so each model branch of the app can be run.
 */
public final class DeviceApi {

    private DeviceApi() {
    }

    /**
     * @return the device's system information, never null.
     */
    public static SystemInfo getSystemInfo() {
        return new SystemInfo(System.getProperty("gs.product", "GXV3350"));
    }
}
