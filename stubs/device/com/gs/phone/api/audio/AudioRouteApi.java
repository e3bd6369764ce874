// Stand-in for the desk phone's vendor device SDK (com.gs.*), written from the app's calls, not the vendor's code.
package com.gs.phone.api.audio;

/**
 * Voice route of the phone. It keeps the route the app last switched to and answers from it.
 * The route starts on the speaker: at start-up the handset rests in its cradle, and the app
 * moves the voice to the handset itself when the handset is lifted. Nothing here switches to
 * HDMI, so the voice is never on HDMI.
 */
public final class AudioRouteApi {

    private static volatile boolean voiceOnHandset = false;

    private AudioRouteApi() {
    }

    public static boolean isVoiceOnHandset() {
        return voiceOnHandset;
    }

    public static boolean isVoiceOnSpeaker() {
        return !voiceOnHandset;
    }

    public static boolean isVoiceOnHdmi() {
        return false;
    }

    public static void switchVoiceToHandset() {
        voiceOnHandset = true;
    }

    public static void switchVoiceToSpeaker() {
        voiceOnHandset = false;
    }
}
