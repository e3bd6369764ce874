// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.core.light;

/**
 * The phone's indicator light. Nothing is shown; the last state is only kept.
 */
public final class GsLightsManager {

    private static final GsLightsManager instance = new GsLightsManager();

    private volatile boolean on;
    private volatile int argb;
    private volatile int mode;

    private GsLightsManager() {
    }

    public static GsLightsManager instance() {
        return instance;
    }

    public void openCustom(int argb, int mode) {
        this.argb = argb;
        this.mode = mode;
        this.on = true;
    }

    public void closeCustom() {
        this.on = false;
    }
}
