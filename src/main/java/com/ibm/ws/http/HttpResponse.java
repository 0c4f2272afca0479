package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.product.WASProduct;
import com.ibm.ws.io.WriteStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Response object for the HttpServer.
 *
 * @see HttpRequest
 */
public class HttpResponse {
    /**
     * WebSphere Trace Component
     */
    private static final TraceComponent tc = Tr.register(HttpResponse.class, HttpServer.TRACE_NAME);

    /**
     * The server header to write
     */
    protected static String SERVER_HEADER;
    static {
        // Build the server header once, including the platform version.
        WASProduct product = new WASProduct();
        // The header line ends with CRLF so writeHeaders can print it verbatim between other
        // header lines.
        SERVER_HEADER = "Server: WebSphere Application Server/"
                        + product.getPlatform().getVersion() + "\r\n";
    }

    /**
     * The HttpConnection associated with this thread.
     */
    protected HttpConnection connection;

    /**
     * The user output Stream which formats into the ResponseStream.
     */
    protected WriteStream outStream;

    /**
     * The ResponseStream which buffers and chunk encodes the data.
     */
    protected ResponseStream responseStream;

    /**
     * The HTTP response status code.
     */
    protected int status;

    /**
     * The HTTP response reason line.
     */
    protected String reason;

    /**
     * The HTTP response headers, as parallel lists of names and values.
     */
    protected ArrayList headerKeys = new ArrayList();
    /**
     * Index i of headerKeys always pairs with index i of headerValues; addHeader appends to both
     * and finish clears both, so the lists stay the same length.
     */
    protected ArrayList headerValues = new ArrayList();

    /**
     * True if the headers have been written to the client.
     */
    protected boolean headersWritten;

    /**
     * True if the response has been closed.
     */
    protected boolean isClosed;

    /**
     * Create a new instance of this class.
     *
     * @param connection The HttpConnection this thread will handle.
     */
    public HttpResponse(HttpConnection connection) {
        this.connection = connection;
        outStream = new WriteStream();
        responseStream = new ResponseStream();
    }

    /**
     * Initialize for the specified Stream.
     *
     * @param stream The Stream to write data to.
     */
    public void init(WriteStream stream) {
        // The response stream must be bound before the user stream is layered over it.
        responseStream.init(this, stream);
        outStream.init(responseStream);
    }

    /**
     * Re-start for re-use.
     */
    public void start() {
        // Every reuse starts from 200 with no custom reason, so getReason falls back to the status
        // table.
        status = 200;
        reason = null;
        responseStream.start();
        headersWritten = false;
        isClosed = false;
    }

    /**
     * Finish the handling of the request.
     */
    public void finish(boolean error)
    throws IOException
    {
        // Only the first call finishes the response.
        try {
            // A second finish, for example after sendError already finished, returns at once and
            // writes nothing more.
            if (isClosed)
                return;
            isClosed = true;
            // Flush the user stream into the response stream before finishing it.
            responseStream.setFlush(false);
            // Flushing is disabled around this flush so user data only moves into the response
            // stream, which then decides on headers and chunking in its own finish.
            outStream.flush();
            responseStream.setFlush(true);
            // Keep-alive is passed in negated, as the flag meaning the connection should close.
            responseStream.finish(!connection.getAllowKeepAlive(), error);
        } // Clear the headers even if an exception was thrown
        finally {
            headerKeys.clear();
            headerValues.clear();
        }
    }

    /**
     * Set the response status.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Return the response status.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Set the response reason.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Return the response reason.
     */
    public String getReason() {
        if (reason != null)
            return reason;
        // A status not in the table yields "Unknown" rather than null, so the status line always
        // has a reason.
        return StatusMessage.get(status);
    }

    /**
     * Send the HTTP 100 continue message.
     */
    public void sendContinue()
    throws IOException
    {
        // Pass through to the ResponseStream, bypassing the user output Stream.
        responseStream.sendContinue();
        if (tc.isDebugEnabled()) Tr.debug(tc, "sendContinue");
    }

    /**
     * Send an error.
     */
    public void sendError(HttpException e)
    throws IOException {
        // Any output already buffered is discarded first; if the response was already committed
        // the error page cannot replace it and IllegalStateException is thrown.
        if (tc.isEntryEnabled()) Tr.entry(tc, "sendError", e);

        // Clear the stream in case there was some output before we
        // encountered the error.
        responseStream.clear();
        // Make sure the response is not committed yet.
        if (responseStream.isCommitted())
            throw new IllegalStateException("Response can't be sent");

        // Set the status code first so that the original error code is used
        // even if writing the body below fails.
        setStatus(e.getCode());
        // The exception message becomes the reason phrase; a null message falls back to the table
        // text through getReason.
        setReason(e.getMessage());

        // A failure while formatting the page is only logged, so the status set above still goes
        // out.
        try {
            addHeader("Content-Type", "text/html");
            outStream.print("<HTML><TITLE>");
            outStream.print(status);
            outStream.print(' ');
            outStream.print(getReason());
            outStream.print("</TITLE><BODY><h1>");
            outStream.print(status);
            outStream.print(' ');
            outStream.print(getReason());
            outStream.print("</h1></BODY></HTML>");
        } catch (Exception ex) {
            Tr.error(tc, "error sending error", ex);
        }
        // An error response always closes the connection instead of keeping it alive.
        connection.setAllowKeepAlive(false);
        finish(true);

        if (tc.isEntryEnabled()) Tr.exit(tc, "sendError");
    }

    /**
     * Add a response header.
     */
    public void addHeader(String name, String value) {
        // Names are not checked for duplicates; adding the same name twice writes two header
        // lines.
        headerKeys.add(name);
        headerValues.add(value);
        if (tc.isDebugEnabled()) Tr.debug(tc, "addHeader", new Object[] { name, value });
    }

    /**
     * Returns the user output Stream.
     *
     * @return OutputStream
     */
    public OutputStream getOutputStream()
    throws IOException {
        return outStream;
    }

    /**
     * Returns the complete Stream used to format output data.
     *
     * @return Stream
     */
    public WriteStream getStream() {
        return outStream;
    }

    /**
     * Returns a PrintWriter over the user output Stream.
     *
     * @return PrintWriter
     */
    public PrintWriter getWriter()
    throws IOException {
        return outStream.getPrintWriter();
    }

    /**
     * Write the response headers to the specified Stream.
     *
     * @return true if the response body should be chunked.
     */
    boolean writeHeaders(WriteStream out, int length)
    throws IOException {
        // Returns false with nothing written for requests older than HTTP/1.0, whose responses
        // carry no status line or headers.
        if (tc.isEntryEnabled()) Tr.entry(tc, "writeHeaders", new Integer(length));

        // Do nothing for version 0.9 requests.
        HttpRequest request =
            connection.getHttpRequest();
        int version =
            request.getVersion();
        // Versions are encoded times 1000: 1000 is HTTP/1.0 and 1001 is HTTP/1.1.
        if (version < 1000)
            return false;

        headersWritten = true;

        // If this is a HEAD request then don't send any content in the
        // response.
        String method =
            request.getMethod();
        if (status == 200 &&
            method != null && method.equals("HEAD")) {
            // A successful HEAD reports a zero length and tells the response stream to drop the
            // body.
            length = 0;
            responseStream.setHead();
        }

        // Write the status line.
        out.print(version >= 1000 ? "HTTP/1.1 " : "HTTP/1.0 ");
        // The status is written as three digits, so it must lie in 100..999; 404 gives '4', '0',
        // '4'.
        out.write((status / 100) + '0');
        out.write(((status / 10) % 10) + '0');
        out.write((status % 10) + '0');
        out.write(' ');
        out.print(getReason());
        out.write(ResponseStream.CRLF);

        // Set the server header if not there already
        if (!headerKeys.contains("Server")) {
            // The contains check is case sensitive, so a user header named "server" does not
            // suppress the default one.
            out.print(SERVER_HEADER);
        }

        // Write the user headers, noting whether a content length or chunked
        // transfer encoding is already present.
        boolean hasContentLength = false;
        boolean hasChunkedEncoding = false;
        for (int i = 0; i < headerKeys.size(); i++) {
            String key =
                (String) headerKeys.get(i);
            // User headers are matched case-insensitively so a user-set length or chunked encoding
            // is not duplicated below.
            if (key.equalsIgnoreCase("content-length")) {
                hasContentLength = true;
            }
            // Verify chunked encoding is actually present before setting this flag
            else if (key.equalsIgnoreCase("transfer-encoding")) {
                // A transfer-encoding other than exactly chunked still leaves room for a
                // Content-Length.
                if (((String) headerValues.get(i)).equalsIgnoreCase("chunked")) {
                    hasChunkedEncoding = true;
                }
            }

            writeMessageHeader(out, key, (String) headerValues.get(i));
        }

        // Add the content length if the body length is known
        if (!(hasContentLength || hasChunkedEncoding) && (length >= 0)) {
            writeMessageHeader(out, "Content-Length", length);
            hasContentLength = true;
        }

        // Add the encoding header if the content is chunked (HTTP/1.1 only)
        boolean isChunked =
            false;
        // Chunking is used only for HTTP/1.1 when no length is known; an HTTP/1.0 reply of unknown
        // length ends when the connection closes.
        if (version >= 1001 && !(hasContentLength || hasChunkedEncoding)) {
            out.print("Transfer-Encoding: chunked\r\n");
            isChunked = true;
        }

        // Add Connection header if needed.
        if (connection.shouldSignalClose())
            out.print("Connection: close\r\n");

        // End the header section.
        out.write(ResponseStream.CRLF);

        if (tc.isEntryEnabled()) Tr.exit(tc, "writeHeaders", new Boolean(isChunked));
        // The caller uses this result to decide whether to chunk-encode the body.
        return isChunked;
    }

    /**
     * Writes a single header line with a String value.
     *
     * @param name
     * @param string
     */
    private void writeMessageHeader(WriteStream out, String name, String string)
    throws IOException {
        // Header values are written as given, with no check for embedded CR or LF.
        if (tc.isDebugEnabled()) Tr.debug(tc, "writeMessageHeader", new Object[] { name, string });

        out.print(name);

        out.write(':');
        out.write(' ');
        out.print(string);
        out.write(ResponseStream.CRLF);
    }

    /**
     * Writes a single header line with an int value.
     *
     * @param name
     * @param value
     */
    private void writeMessageHeader(WriteStream out, String name, int value)
    throws IOException {
        if (tc.isDebugEnabled()) Tr.debug(tc, "writeMessageHeader", new Object[] { name, new Integer(value) });

        out.print(name);

        out.write(':');
        out.write(' ');
        out.print(value);
        out.write(ResponseStream.CRLF);
    }

    /**
     * Map of HTTP response status codes and the corresponding reason.
     */
    protected static class StatusMessage {
        public int status;
        public String message;

        /**
         * Linear search over about forty entries, done once per status line.
         */
        public static String get(int status) {
            for (int i = 0; i < messages.length; i++) {
                if (status == messages[i].status)
                    return messages[i].message;
            }
            return "Unknown";
        }

        public StatusMessage(int status, String message) {
            this.status = status;
            this.message = message;
        }

        private static StatusMessage[] messages = new StatusMessage[] {
            new StatusMessage(100, "Continue"),
            new StatusMessage(101, "Switching Protocols"),
            new StatusMessage(200, "OK"),
            new StatusMessage(201, "Created"),
            new StatusMessage(202, "Accepted"),
            new StatusMessage(203, "Non-Authoritative Information"),
            new StatusMessage(204, "No Content"),
            new StatusMessage(205, "Reset Content"),
            new StatusMessage(206, "Partial Content"),
            new StatusMessage(300, "Multiple Choices"),
            new StatusMessage(301, "Moved Perminantly"),
            new StatusMessage(302, "Found"),
            new StatusMessage(303, "See Other"),
            new StatusMessage(304, "Not Modified"),
            new StatusMessage(305, "Use Proxy"),
            new StatusMessage(307, "Temporary Redirect"),
            new StatusMessage(400, "Bad Request"),
            new StatusMessage(401, "Unauthorized"),
            new StatusMessage(402, "Payment Required"),
            new StatusMessage(403, "Forbidden"),
            new StatusMessage(404, "Not Found"),
            new StatusMessage(405, "Method Not Allowed"),
            new StatusMessage(406, "Not Acceptable"),
            new StatusMessage(407, "Proxy Authentication Required"),
            new StatusMessage(408, "Request Timeout"),
            new StatusMessage(409, "Conflict"),
            new StatusMessage(410, "Gone"),
            new StatusMessage(411, "Length Required"),
            new StatusMessage(412, "Precondition Failed"),
            new StatusMessage(413, "Request Entity Too Large"),
            new StatusMessage(414, "Request-URI Too Long"),
            new StatusMessage(415, "Unsupported Media Type"),
            new StatusMessage(416, "Requested Range Not Satisfiable"),
            new StatusMessage(417, "Expectation Failed"),
            new StatusMessage(500, "Internal Server Error"),
            new StatusMessage(501, "Not Implemented"),
            new StatusMessage(502, "Bad Gateway"),
            new StatusMessage(503, "Service Unavailable"),
            new StatusMessage(504, "Gateway Timeout"),
            new StatusMessage(505, "Http Version Not Supported")
        };
    }
}
