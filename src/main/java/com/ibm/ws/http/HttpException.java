package com.ibm.ws.http;

/**
 * An HTTP error: a status code and its message, sent back to the client
 * through {@link HttpResponse#sendError(HttpException)}.
 */
public class HttpException extends Exception
{
    private int code;

    public HttpException(int code, String message)
    {
        super(message);
        // The status code, for example 404, is kept apart from the message, which holds the reason
        // text.
        this.code = code;
    }

    /**
     * @return the HTTP status code.
     */
    public int getCode()
    {
        return code;
    }
}
