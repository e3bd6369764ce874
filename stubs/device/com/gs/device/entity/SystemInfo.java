// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.device.entity;

/**
 * System information of the device; only the product base (phone model, e.g. "GXV3350").
 */
public class SystemInfo {

    private final String productBase;

    public SystemInfo(String productBase) {
        this.productBase = productBase;
    }

    public String getProductBase() {
        return productBase;
    }
}
