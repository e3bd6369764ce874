package de.beltatix.phonerset.Defines;

import de.beltatix.phonerset.ClearCauseMessage;

/**
 * Clear cause of a caller line, as sent in the line status. The codes 300 to 606 are the SIP
 * response codes, 700 and 701 lie outside the SIP response classes. The texts come from
 * ClearCauseMessage.
 */
public enum ClearCause {
    MULTIPLE_CHOICES(300),
    MOVED_PERMANENTLY(301),
    MOVED_TEMPORARILY(302),
    USE_PROXY(305),
    ALTERNATIVE_SERVICE(380),
    WRONG_VALUE(392),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    NOT_ACCEPTABLE(406),
    PROXY_AUTHENTICATION_REQUIRED(407),
    REQUEST_TIMEOUT(408),
    GONE(410),
    CONDITIONAL_REQUEST_FAILED(412),
    REQUEST_ENTITY_TOO_LARGE(413),
    REQUEST_URI_TOO_LONG(414),
    UNSUPPORTED_MEDIA_TYPE(415),
    UNSUPPORTED_URI_SCHEME(416),
    UNKNOWN_RESOURCE_PRIORITY(417),
    BAD_EXTENSION(420),
    EXTENSION_REQUIRED(421),
    SESSION_INTERVAL_TOO_SMALL(422),
    INTERVAL_TOO_BRIEF(423),
    USE_IDENTITY_HEADER(428),
    PROVIDE_REFERRER_IDENTITY(429),
    FLOW_FAILED(430),
    ANONYMITY_DISALLOWED(433),
    BAD_IDENTITY_INFO(436),
    UNSUPPORTED_CERTIFICATE(437),
    INVALID_IDENTITY_HEADER(438),
    FIRST_HOP_LACKS_OUTBOUND_SUPPORT(439),
    MAX_BREADTH_EXCEEDED(440),
    BAD_INFO_PACKAGE(469),
    CONSENT_NEEDED(470),
    TEMPORARILY_UNAVAILABLE(480),
    CALL_TRANSACTION_DOES_NOT_EXIST(481),
    LOOP_DETECTED(482),
    TOO_MANY_HOPS(483),
    ADDRESS_INCOMPLETE(484),
    AMBIGUOUS(485),
    USER_BUSY(486),
    REQUEST_TERMINATED(487),
    NOT_ACCEPTABLE_HERE(488),
    BAD_EVENT(489),
    REQUEST_PENDING(491),
    UNDECIPHERABLE(493),
    SECURITY_AGREEMENT_REQUIRED(494),
    SERVER_INTERNAL_ERROR(500),
    NOT_IMPLEMENTED(501),
    BAD_GATEWAY(502),
    SERVICE_UNAVAILABLE(503),
    SERVER_TIME_OUT(504),
    VERSION_NOT_SUPPORTED(505),
    MESSAGE_TOO_LARGE(513),
    PRECONDITION_FAILURE(580),
    BUSY_EVERYWHERE(600),
    DECLINED(603),
    DOES_NOT_EXIST_ANYWHERE(604),
    NOT_ACCEPTABLE_ANYWHERE(606),
    NETWORK_OUT_OF_ORDER(700),
    PARTY_HANGS_UP(701);

    private final int code;
    private String message;

    static {
        // One lookup object for all constants. Every code above has a text there, so the text a
        // ClearCauseMessage keeps from an earlier code never shows here.
        ClearCauseMessage clearCauseMessage = new ClearCauseMessage();
        for (ClearCause clearCause : values()) {
            clearCause.message = clearCauseMessage.clearCauseInfo(clearCause.code);
        }
    }

    ClearCause(int code) {
        this.code = code;
    }

    /**
     * Returns null for a code without a clear cause, e.g. 0 when the line was not cleared.
     */
    public static ClearCause fromCode(int code) {
        for (ClearCause clearCause : values()) {
            if (clearCause.code == code) {
                return clearCause;
            }
        }
        return null;
    }

    public String getMessage() {
        return message;
    }
}
