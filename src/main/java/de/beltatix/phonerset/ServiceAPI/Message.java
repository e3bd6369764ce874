/*
 * Base for serializable messages that name an action and build an Intent for it.
 */
package de.beltatix.phonerset.ServiceAPI;

import android.content.Intent;

import java.io.Serializable;

public abstract class Message implements Serializable {
    public abstract String getAction();
    public abstract Intent getIntent();
}
