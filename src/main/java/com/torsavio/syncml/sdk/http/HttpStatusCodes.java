package com.torsavio.syncml.sdk.http;

/**
 * Contains HTTP response status codes.
 *
 */
public final class HttpStatusCodes {

    // 1xx: Informational

    /**
     * Request received, please continue
     */
    public final static int HTTP_CONTINUE = 100;

    /**
     * Switching protocols
     */
    public final static int HTTP_SWITCHING_PROTOCOLS = 101;

    /**
     * Request received, processing is still in progress (WebDAV)
     */
    public final static int HTTP_PROCESSING = 102;

    // 2xx: Success

    /**
     * OK, request succeeded
     */
    public final static int HTTP_OK = 200;

    /**
     * Created, a new resource has been created at the given URL
     */
    public final static int HTTP_CREATED = 201;

    /**
     * Accepted, service carries out its task, but no definitive response can be given
     */
    public final static int HTTP_ACCEPTED = 202;

    /**
     * Non-authoritative information
     */
    public final static int HTTP_NOT_AUTHORITATIVE = 203;

    /**
     * OK, no response is being returned
     */
    public final static int HTTP_NO_CONTENT = 204;

    /**
     * Reset content
     */
    public final static int HTTP_RESET = 205;

    /**
     * OK, the partial GET request has been served
     */
    public final static int HTTP_PARTIAL = 206;

    /**
     * OK, XML response (WebDAV)
     */
    public final static int HTTP_MULTI_STATUS = 207;

    // 3xx: Redirection

    /**
     * Multiple choices
     */
    public final static int HTTP_MULT_CHOICE = 300;

    /**
     * Moved permanently
     */
    public final static int HTTP_MOVED_PERMANENTLY = 301;

    /**
     * Moved temporarily
     */
    public final static int HTTP_MOVED_TEMP = 302;

    /**
     * See other
     */
    public final static int HTTP_SEE_OTHER = 303;

    /**
     * Not modified
     */
    public final static int HTTP_NOT_MODIFIED = 304;

    /**
     * Use proxy
     */
    public final static int HTTP_USE_PROXY = 305;

    /**
     * Temporary redirect
     */
    public final static int HTTP_TEMPORARY_REDIRECT = 307;

    // 4xx: Client Error

    /**
     * Bad request, malformed syntax.
     */
    public final static int HTTP_BAD_REQUEST = 400;

    /**
     * Authorization required.
     */
    public final static int HTTP_UNAUTHORIZED = 401;

    /**
     * Payment required
     */
    public final static int HTTP_PAYMENT_REQUIRED = 402;

    /**
     * Permission for access denied.
     */
    public final static int HTTP_FORBIDDEN = 403;

    /**
     * Requested resource not found
     */
    public final static int HTTP_NOT_FOUND = 404;

    /**
     * Method not allowed
     */
    public final static int HTTP_BAD_METHOD = 405;

    /**
     * Not acceptable
     */
    public final static int HTTP_NOT_ACCEPTABLE = 406;

    /**
     * Proxy authentication required
     */
    public final static int HTTP_PROXY_AUTH = 407;

    /**
     * Request timeout
     */
    public final static int HTTP_CLIENT_TIMEOUT = 408;

    /**
     * Conflict with the current state of the resource
     */
    public final static int HTTP_CONFLICT = 409;

    /**
     * The requested resource is permanently not available any more
     */
    public final static int HTTP_GONE = 410;

    /**
     * The request must include a valid content-length header field
     */
    public final static int HTTP_LENGTH_REQUIRED = 411;

    /**
     * Precondition failed
     */
    public final static int HTTP_PRECON_FAILED = 412;

    /**
     * Request entity too large
     */
    public final static int HTTP_ENTITY_TOO_LARGE = 413;

    /**
     * Request too long
     */
    public final static int HTTP_REQ_TOO_LONG = 414;

    /**
     * Unsupported media type
     */
    public final static int HTTP_UNSUPPORTED_TYPE = 415;

    /**
     * Requested range not satisfiable
     */
    public static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

    /**
     * Expectation failed
     */
    public static final int HTTP_EXPECTATION_FAILED = 417;

    /**
     * The resource that is being accessed is locked (WebDAV)
     */
    public final static int HTTP_LOCKED = 423;

    /**
     * The request failed because a previous request failed (WebDAV)
     */
    public final static int FAILED_DEPENDENCY = 424;

    /**
     * Unordered collection
     */
    public final static int HTTP_UNORDERED_COLLECTION = 425;

    /**
     * Upgrade required
     */
    public final static int HTTP_UPGRADE_REQUIRED = 426;

    /**
     * Retry with
     */
    public final static int HTTP_RETRY_WITH = 449;

    // 5xx: Server Error

    /**
     * Internal server error
     */
    public final static int HTTP_INTERNAL_ERROR = 500;

    /**
     * Not implemented
     */
    public final static int HTTP_NOT_IMPLEMENTED = 501;

    /**
     * Bad gateway
     */
    public final static int HTTP_BAD_GATEWAY = 502;

    /**
     * Service unavailable
     */
    public final static int HTTP_UNAVAILABLE = 503;

    /**
     * Gateway timeout
     */
    public final static int HTTP_GATEWAY_TIMEOUT = 504;

    /**
     * HTTP version not supported
     */
    public final static int HTTP_VERSION = 505;

    /**
     * Variant also negotiates
     */
    public static final int HTTP_VARIANT_ALSO_NEGOTIATES = 506;

    /**
     * Insufficient storage
     */
    public final static int HTTP_INSUFFICIENT_STORAGE = 507;

    /**
     * Bandwidth limit exceeded
     */
    public final static int HTTP_BANDWIDTH_LIMIT_EXCEEDED = 509;

    /**
     * Not extended
     */
    public final static int HTTP_NOT_EXTENDED = 510;

    // ##########################################################################
    // Header/attribute constants
    // ##########################################################################

    /**
     * Location header name
     */
    public final static String LOCATION_HEADER = "Location";

    /**
     * Retry-After header name
     */
    public final static String RETRY_AFTER = "Retry-After";

}
