// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.core.light;

/**
 * The phone's indicator light. Nothing is shown here.
 */
public final class GsLightsManager {

    private static final GsLightsManager instance = new GsLightsManager();

    private GsLightsManager() {
    }

    public static GsLightsManager instance() {
        return instance;
    }

    public void openCustom(int argb, int mode) {
    }

    public void closeCustom() {
    }
}
