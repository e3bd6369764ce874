/*
 * Members that every caller line provides: index, display label, and getting and setting of its
 * status.
 */
package de.beltatix.phonerset.CallerLine;

import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;

interface CallerLineInterface {
    int getLineIdx();

    String getLabel();

    PhonelightLineStatus getLineStatus();

    void setStatus(PhonelightLineStatus status);
}
