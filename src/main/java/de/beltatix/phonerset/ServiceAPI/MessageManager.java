/*
 * Holds one lazily created shared instance bound to the Context passed on the first getInstance
 * call; the contexts passed on later calls are ignored.
 */
package de.beltatix.phonerset.ServiceAPI;

import android.content.Context;

public class MessageManager {

    private static MessageManager instance = null;
    private Context context;

    static MessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageManager(context);
        }
        return instance;
    }
    MessageManager(Context context) {
        this.context = context;
    }

}
