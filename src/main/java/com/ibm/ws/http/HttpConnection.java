package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.io.WriteStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * One connection of the HttpServer. It reads the requests from the socket,
 * answers each through one HttpResponse, and keeps the connection for the
 * next request while keep-alive is allowed. A subclass serves resources by
 * overriding {@link #handleRequest(HttpRequest, HttpResponse)}.
 */
public class HttpConnection implements Runnable {
    private static final TraceComponent tc = Tr.register(HttpConnection.class, HttpServer.TRACE_NAME);

    private HttpServer server;
    private Socket socket;
    /**
     * One stream, request and response are reused for every request on this connection.
     */
    private WriteStream out = new WriteStream();
    private HttpRequest request = new HttpRequest();
    private HttpResponse response = new HttpResponse(this);

    /**
     * True while the connection may be kept for the next request.
     */
    private boolean allowKeepAlive;

    /**
     * True while this connection holds one of the server's keep-alive slots.
     */
    private boolean keepAliveReserved;

    /**
     * Initialize for a socket accepted by the transport.
     */
    public void init(HttpTransport transport, Socket socket)
    throws IOException {
        this.server = transport.getHttpServer();
        this.socket = socket;
        socket.setTcpNoDelay(transport.getTcpNoDelay());
        // A read blocks at most this timeout. Expiry raises an IOException, which ends run() and
        // closes the connection.
        socket.setSoTimeout(server.getConnectionIOTimeout());
    }

    /**
     * Serve the requests on the connection, then close it and go back to
     * the server's pool.
     */
    public void run() {
        if (tc.isEntryEnabled()) Tr.entry(tc, "run", socket);
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            out.init(new BufferedOutputStream(socket.getOutputStream()));
            response.init(out);
            int requests = 0;
            do {
                if (requests > 0) {
                    // Wait for the next request no longer than the keep-alive timeout.
                    socket.setSoTimeout(server.getConnectionKeepAliveTimeout());
                    // Peek one byte. The keep-alive timeout applies only to the wait for the next
                    // request, and -1 means the client closed. Once a byte arrives, the IO timeout
                    // is restored below.
                    in.mark(1);
                    if (in.read() < 0)
                        break;
                    in.reset();
                    socket.setSoTimeout(server.getConnectionIOTimeout());
                }
                // The response is reset before reading, so an HttpException from read still gets a
                // fresh response.
                response.start();
                // Cleared before parsing, so a request that fails to parse closes the connection
                // after its error page.
                allowKeepAlive = false;
                try {
                    if (!request.read(in))
                        break;
                    requests++;
                    // Counted before the check. With MaxKeepAliveRequests 3 the third request is
                    // the last; with 1 no request is kept.
                    allowKeepAlive = keepAlive(requests);
                    handleRequest(request, response);
                } catch (HttpException e) {
                    response.sendError(e);
                }
                response.finish(false);
            } while (allowKeepAlive);
        } catch (IOException e) {
            // The client went away or was too slow.
            if (tc.isDebugEnabled()) Tr.debug(tc, "connection ended", e);
        } catch (Exception e) {
            // Any other failure is recorded, and finally still closes the socket and returns the
            // connection.
            FFDCFilter.processException(e, "com.ibm.ws.http.HttpConnection.run", "88", this);
        } finally {
            close();
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "run");
    }

    /**
     * Handle one request. The base class has no resource to serve.
     *
     * @exception HttpException sent to the client as an error page.
     */
    protected void handleRequest(HttpRequest request, HttpResponse response)
    throws IOException, HttpException {
        // The exception reaches run(), which sends it as the error page.
        throw new HttpException(404, "Not Found");
    }

    /**
     * The connection is kept for HTTP/1.1 without "Connection: close",
     * fewer than MaxKeepAliveRequests so far, and a keep-alive slot from the
     * server.
     */
    private boolean keepAlive(int requests) {
        String connection = request.getHeader("Connection");
        // 1001 is HTTP/1.1, so HTTP/1.0 and versionless requests are never kept. "close" matches
        // anywhere, ignoring case, for example "Keep-Alive, Close".
        if (request.getVersion() < 1001
            || requests >= server.getMaxKeepAliveRequests()
            || (connection != null && connection.toLowerCase().indexOf("close") >= 0))
            return false;
        // A slot is taken at most once per connection and held across its requests until close().
        if (!keepAliveReserved)
            keepAliveReserved = server.allocateKeepAlive();
        return keepAliveReserved;
    }

    private void close() {
        // The slot is freed only if held, so each slot taken in keepAlive is freed exactly once.
        if (keepAliveReserved) {
            server.freeKeepAlive();
            keepAliveReserved = false;
        }
        // Close errors are ignored, and the connection returns to the pool either way.
        try {
            socket.close();
        } catch (IOException e) {
        }
        socket = null;
        // This is the last step. Once freed, the server may hand this object another socket.
        server.freeConnection(this);
    }

    /**
     * @return the request being handled.
     */
    public HttpRequest getHttpRequest() {
        return request;
    }

    public boolean getAllowKeepAlive() {
        return allowKeepAlive;
    }

    public void setAllowKeepAlive(boolean allowKeepAlive) {
        this.allowKeepAlive = allowKeepAlive;
    }

    /**
     * @return true if the response must say that the connection closes.
     */
    public boolean shouldSignalClose() {
        return !allowKeepAlive;
    }
}
