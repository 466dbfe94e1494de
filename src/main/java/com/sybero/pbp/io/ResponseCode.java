/*
 * Holds integer result codes and maps a code to a string resource for display. Most values match
 * HTTP status codes; FAIL, UNKNOWN and UNSUPPORTED_VERSION are outside that set.
 */
package com.sybero.pbp.io;

import com.sybero.pbp.R;

public class ResponseCode {

    public static final int FAIL = -1;

    /***************** Below Errors Have 3 Digits *****************************/
    public static final int UNKNOWN = 999;

    public static final int UNSUPPORTED_VERSION = 997;

    public static final int SUCCESS = 200;
    public static final int BAD_REQUEST = 404;
    public static final int FORBIDDEN = 403;
    public static final int NOT_IMPLEMENT = 501;
    public static final int NOT_FOUND = 404;
    public static final int UNAUTHORIZED = 401;

    public static final int SERVER_INTERNAL_ERROR = 500;
    public static final int GATEWAY_TIMEOUT = 504;
    public static final int SERVICE_UNAVAILABLE = 503;

    public static final int REQUEST_TIMEOUT = 408;
    public static final int INTERVAL_TOO_SHORT = 440;

    /**
     * Only 401 and 500 get their own text; any other code, for example 404, returns
     * R.string.unexpect_response.
     */
    public static int getDescriptionByCode(int code) {
        int description;

        switch (code) {
        case ResponseCode.UNAUTHORIZED:
            description = R.string.auth_fail;
            break;

        case ResponseCode.SERVER_INTERNAL_ERROR:
            description = R.string.server_error;
            break;

        default:
            description = R.string.unexpect_response;
        }

        return description;
    }
}
