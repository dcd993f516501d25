// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// An MM7 status code (3GPP TS 23.140). toString() is the number, as written in StatusCode.
// A reply may carry a code not listed here, or an HTTP status; it gets an instance of its own.
package com.openwave.mms.mm7;

public final class ErrorCode
{
    public static final ErrorCode SUCCESS = new ErrorCode(1000, "Success");
    public static final ErrorCode PARTIAL_SUCCESS = new ErrorCode(1100, "Partial success");
    public static final ErrorCode CLIENT_ERROR = new ErrorCode(2000, "Client error");
    public static final ErrorCode ADDRESS_ERROR = new ErrorCode(2002, "Address Error");
    public static final ErrorCode UNACCEPTABLE_CONTENT = new ErrorCode(2004, "Multimedia content refused");
    public static final ErrorCode SERVER_ERROR = new ErrorCode(3000, "Server Error");
    public static final ErrorCode MESSAGE_REJECTED = new ErrorCode(3002, "Message rejected");
    public static final ErrorCode VALIDATION_ERROR = new ErrorCode(4004, "Validation error");
    public static final ErrorCode SERVICE_DENIED = new ErrorCode(4007, "Service denied");

    private static final ErrorCode[] KNOWN = { SUCCESS, PARTIAL_SUCCESS, CLIENT_ERROR, ADDRESS_ERROR,
        UNACCEPTABLE_CONTENT, SERVER_ERROR, MESSAGE_REJECTED, VALIDATION_ERROR, SERVICE_DENIED };

    private final int code;
    private final String name;

    private ErrorCode(int code, String name)
    {
        this.code = code;
        this.name = name;
    }

    /**
     * The constant for code, or a new ErrorCode named name when there is none.
     */
    static ErrorCode getErrorCode(int code, String name)
    {
        for (int i = 0; i < KNOWN.length; i++)
            if (KNOWN[i].code == code)
                return KNOWN[i];
        return new ErrorCode(code, name);
    }

    public int getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return String.valueOf(code);
    }

    public boolean equals(Object o)
    {
        return o instanceof ErrorCode && ((ErrorCode) o).code == code;
    }

    public int hashCode()
    {
        return code;
    }
}
