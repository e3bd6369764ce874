/*
 * Turns an integer clear cause code into a short, human-readable reason text. The text is kept in
 * a private field, and a lookup overwrites it only when the code is known. The constructor runs
 * one lookup with the field clearCause; callers then call clearCauseInfo with the code they care
 * about and use the returned string. Because the result is read from the stored field rather than
 * from a local value, each answer can depend on earlier lookups on the same object.
 */
package de.beltatix.phonerset;

import java.util.Timer;

public class ClearCauseMessage{

    public final static  String TAG = "ClearCauseMessage";
    /**
     * Starts at 0 and is read only by the constructor. clearCauseInfo has a parameter with the
     * same name that shadows this field, so a lookup never changes it.
     */
    int clearCause = 0;
    /**
     * Holds the text of the last known code. It stays a single space until a listed code is looked
     * up, so an object that has only seen unknown codes returns " ", not null or an empty string.
     */
    private String clearCauseInfo = " ";
    /**
     * A java.util.Timer starts its own background thread when it is constructed, so every
     * ClearCauseMessage object brings one thread with it.
     */
    Timer timer = new Timer();

    public ClearCauseMessage() {
        // 0 has no case below, so this call leaves the text at its initial single space.
        clearCauseInfo(this.clearCause);
    }

    // Maps a clear cause code to its text; unknown codes keep the previous text
    public String clearCauseInfo(int clearCause){

        // The switch reads the parameter, not the field, and each matching case writes the field
        // and breaks. Example: on a fresh object, clearCauseInfo(486) returns "User Busy", and a
        // following clearCauseInfo(999) returns "User Busy" again.
        switch (clearCause) {
            case 300:
                this.clearCauseInfo = "Multiple Choices";
                break;
            case 301:
                this.clearCauseInfo = "Moved Permanently";
                break;
            case 302:
                this.clearCauseInfo = "Moved Temporarily";
                break;
            case 305:
                this.clearCauseInfo = "Use Proxy";
                break;
            case 380:
                this.clearCauseInfo = "Alternative Service";
                break;
            case 392:
                this.clearCauseInfo = "Wrong Value";
                break;
            case 400:
                this.clearCauseInfo = "Bad Request";
                break;
            case 401:
                this.clearCauseInfo = "Unauthorized";
                break;
            case 403:
                this.clearCauseInfo = "Forbidden";
                break;
            case 404:
                this.clearCauseInfo = "Not found";
                break;
            case 405:
                this.clearCauseInfo = "Method Not Allowed";
                break;
            case 406:
                this.clearCauseInfo = "Not Acceptable";
                break;
            case 407:
                this.clearCauseInfo = "Proxy Authentication Required";
                break;
            case 408:
                this.clearCauseInfo = "Request Timeout";
                break;
            case 410:
                this.clearCauseInfo = "Gone";
                break;
            case 412:
                this.clearCauseInfo = "Conditional Request Failed";
                break;
            case 413:
                this.clearCauseInfo = "Request Entity Too Large";
                break;
            case 414:
                this.clearCauseInfo = "Request URI Too Long";
                break;
            case 415:
                this.clearCauseInfo = "Unsupported Media Type";
                break;
            case 416:
                this.clearCauseInfo = "Unsupported URI Scheme";
                break;
            case 417:
                this.clearCauseInfo = "Unknown Resource - Priority";
                break;
            case 420:
                this.clearCauseInfo = "Bad Extension";
                break;
            case 421:
                this.clearCauseInfo = "Extension Required";
                break;
            case 422:
                this.clearCauseInfo = "Session Interval Too Small";
                break;
            case 423:
                this.clearCauseInfo = "Interval Too Brief";
                break;
            case 428:
                this.clearCauseInfo = "Use Identity Header";
                break;
            case 429:
                this.clearCauseInfo = "Provide Referrer Identity";
                break;
            case 430:
                this.clearCauseInfo = "Flow Failed";
                break;
            case 433:
                this.clearCauseInfo = "Anonymity Disallowed";
                break;
            case 436:
                this.clearCauseInfo = "Bad Identity - Info";
                break;
            case 437:
                this.clearCauseInfo = "Unsupported Certificate";
                break;
            case 438:
                this.clearCauseInfo = "Invalid Identity Header";
                break;
            case 439:
                this.clearCauseInfo = "First Hop Lacks Outbound Support";
                break;
            case 440:
                this.clearCauseInfo = "Max-Breadth Exceeded";
                break;
            case 469:
                this.clearCauseInfo = "Bad Info Package";
                break;
            case 470:
                this.clearCauseInfo = "Consent Needed";
                break;
            case 480:
                this.clearCauseInfo = "Temporarily Unavail.";
                break;
            case 481:
                this.clearCauseInfo = "Call/Transaction Does Not Exist";
                break;
            case 482:
                this.clearCauseInfo = "Loop Detected";
                break;
            case 483:
                this.clearCauseInfo = "Too Many Hops";
                break;
            case 484:
                this.clearCauseInfo = "Address Incomplete";
                break;
            case 485:
                this.clearCauseInfo = "Ambiguous";
                break;
            case 486:
                this.clearCauseInfo = "User Busy";
                break;
            case 487:
                this.clearCauseInfo = "Request Terminated";
                break;
            // 406, 488 and 606 all map to the same text "Not Acceptable", so the returned string
            // alone cannot tell these codes apart.
            case 488:
                this.clearCauseInfo = "Not Acceptable";
                break;
            case 489:
                this.clearCauseInfo = "Bad Event";
                break;
            case 491:
                this.clearCauseInfo = "Request Pending";
                break;
            case 493:
                this.clearCauseInfo = "Undecipherable";
                break;
            case 494:
                this.clearCauseInfo = "Security Agreement Required";
                break;
            case 500:
                this.clearCauseInfo = "Server Internal Error";
                break;
            case 501:
                this.clearCauseInfo = "Not Implemented";
                break;
            case 502:
                this.clearCauseInfo = "Bad Gateway";
                break;
            case 503:
                this.clearCauseInfo = "Service Unavailable";
                break;
            case 504:
                this.clearCauseInfo = "Server Time Out";
                break;
            case 505:
                this.clearCauseInfo = "Version Not Supported";
                break;
            case 513:
                this.clearCauseInfo = "Message Too Large";
                break;
            case 580:
                this.clearCauseInfo = "Precondition Failure";
                break;
            case 600:
                this.clearCauseInfo = "Busy Everywhere";
                break;
            case 603:
                this.clearCauseInfo = "Declined";
                break;
            case 604:
                this.clearCauseInfo = "Does Not Exist Anywhere";
                break;
            case 606:
                this.clearCauseInfo = "Not Acceptable";
                break;
            // 700 and 701 are the highest codes listed.
            case 700:
                this.clearCauseInfo = "Network out of order";
                break;
            case 701:
                this.clearCauseInfo = "Party Hangs Up";
                break;
            // Any code without a case, including 0 and negative values, lands here and leaves the
            // stored text as it was.
            default: break;
        }
        // Returns the field: the text for this code if it is listed, otherwise whatever an earlier
        // lookup stored.
        return clearCauseInfo;
     }
}
