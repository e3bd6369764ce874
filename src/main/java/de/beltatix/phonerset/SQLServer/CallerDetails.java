/*
 * A message that carries a caller's number and its number type; toString joins the two as
 * number:type.
 */
package de.beltatix.phonerset.SQLServer;

import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;

public class CallerDetails extends PhonelightMessage {

    public String number;
    public String number_type;

    public CallerDetails(String number, String number_type) {
        this.number = number;
        this.number_type = number_type;
    }
    public String toString() {
        return number + ":" + number_type;
    }
}
