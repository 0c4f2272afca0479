/*
 * Starts HttpServer instances on free local ports and talks raw HTTP/1.1 to them over sockets,
 * checking status lines, headers, bodies and when the connection closes. TestConnection builds
 * responses whose size and failure come from request headers. read parses replies framed by
 * Content-Length, by chunking or by close, so one socket can carry several exchanges in a row. The
 * tests cover the main entry point on port 80, keep-alive limits, buffering versus chunking at
 * ResponseStream.BUFFER_SIZE, error pages before and after commit, a TLS transport and a
 * socket-properties file. tearDown shuts down whichever server a test leaves in the field.
 */
package com.ibm.ws.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.websphere.models.config.applicationserver.webcontainer.HTTPTransport;
import com.ibm.ws.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

public class HttpServerTest {
    private static final String PAGE_404 =
        "<HTML><TITLE>404 Not Found</TITLE><BODY><h1>404 Not Found</h1></BODY></HTML>";

    /**
     * Set by each test so that tearDown can shut it down. It is null when a test has already shut
     * the server down itself.
     */
    private HttpServer server;

    /**
     * Answers 200 with the number of bytes the X-Size header asks for; X-Fail
     * makes it fail with 500 after writing them, X-Flush after flushing them.
     */
    static class TestConnection extends HttpConnection {
        /**
         * Writes X-Size bytes that cycle from a to z; for example, 28 gives a through z, then ab.
         * The flush happens before the throw, so sending both X-Flush and X-Fail commits the body
         * before the 500 is raised.
         */
        protected void handleRequest(HttpRequest request, HttpResponse response)
        throws IOException, HttpException {
            response.addHeader("Content-Type", "text/plain");
            OutputStream out = response.getOutputStream();
            int size = Integer.parseInt(request.getHeader("X-Size"));
            for (int i = 0; i < size; i++)
                out.write('a' + i % 26);
            if (request.getHeader("X-Flush") != null)
                out.flush();
            if (request.getHeader("X-Fail") != null)
                throw new HttpException(500, "Broken");
        }
    }

    /** One response read off a connection. */
    static class Reply {
        String status;
        Map<String, String> headers = new HashMap<String, String>();
        String body;
    }

    @After
    public void tearDown() {
        if (server != null)
            server.shutdown();
    }

    /**
     * Binds port 0 so the OS picks a port, then closes the socket. The port is only likely to be
     * free when it is reused, not reserved.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts an embedded server with the given MaxKeepAlive... settings. */
    private int start(String maxKeepAliveConnections, String maxKeepAliveRequests, String keepAliveTimeout)
    throws Exception {
        // A pool of 1 to 4 threads. The override supplies TestConnection as the connection type,
        // so requests reach its handleRequest.
        server = new HttpServer(new ThreadPool("test", 1, 4)) {
            protected HttpConnection createHttpConnection() {
                return new TestConnection();
            }
        };
        // A null argument leaves the server's own default for that setting; the values are passed
        // as strings.
        if (maxKeepAliveConnections != null)
            server.setMaxKeepAliveConnections(maxKeepAliveConnections);
        if (maxKeepAliveRequests != null)
            server.setMaxKeepAliveRequests(maxKeepAliveRequests);
        if (keepAliveTimeout != null)
            server.setConnectionKeepAliveTimeout(keepAliveTimeout);
        // A plain transport with no HTTPTransport settings and empty socket properties.
        return listen(null, new Properties());
    }

    private int listen(HTTPTransport settings, Properties props) throws Exception {
        int port = freePort();
        HttpTransport transport = new HttpTransport();
        transport.setHost("localhost");
        transport.setPort(String.valueOf(port));
        // settings is null for a plain listener, or carries the SSL switch in the TLS test, while
        // props carries the keystore details.
        transport.initialize(server, settings, props);
        server.addTransport(transport);
        return port;
    }

    private static Socket connect(int port) throws IOException {
        Socket s = new Socket("localhost", port);
        // A ten-second read timeout, so a server that stops answering makes reads throw instead of
        // hanging the test.
        s.setSoTimeout(10000);
        return s;
    }

    private static void send(Socket s, String request) throws IOException {
        // ISO-8859-1 sends each char as one byte, matching how exchange and read decode the
        // replies.
        s.getOutputStream().write(request.getBytes("ISO-8859-1"));
        s.getOutputStream().flush();
    }

    /** The body that TestConnection writes. */
    private static String letters(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++)
            sb.append((char) ('a' + i % 26));
        return sb.toString();
    }

    private static String get(int size, String extra) {
        // The final CRLF ends the header block, so extra must be empty or whole header lines that
        // each end in CRLF.
        return "GET /x HTTP/1.1\r\nHost: localhost\r\nX-Size: " + size + "\r\n" + extra + "\r\n";
    }

    /** Sends the request and reads all until the server closes. */
    private static String exchange(Socket s, String request) throws IOException {
        send(s, request);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // transferTo reads to the end of the stream, so this returns only once the server closes
        // or the ten-second timeout throws.
        s.getInputStream().transferTo(all);
        s.close();
        return all.toString("ISO-8859-1");
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Reads up to LF and drops every CR. It returns null only when the stream ends before any
        // byte of the line; a last line cut short by close is returned as it is.
        while ((c = in.read()) != '\n') {
            if (c < 0)
                return sb.length() == 0 ? null : sb.toString();
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    /** Reads one response: a Content-Length body, a chunked one, or one that ends at close. */
    private static Reply read(InputStream in) throws IOException {
        Reply r = new Reply();
        r.status = line(in);
        if (r.status == null)
            return null;
        // Headers run until an empty line. Each one is split at its first colon, and the value is
        // taken two characters on, so "Content-Length: 10" gives 10; this assumes exactly one
        // space after the colon.
        for (String h; !(h = line(in)).isEmpty(); ) {
            int colon = h.indexOf(':');
            r.headers.put(h.substring(0, colon), h.substring(colon + 2));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Content-Length is checked first. A HEAD reply declares 0, so no body bytes are read and
        // the next status line stays in the stream.
        if (r.headers.containsKey("Content-Length")) {
            body.write(in.readNBytes(Integer.parseInt(r.headers.get("Content-Length"))));
        } else if ("chunked".equals(r.headers.get("Transfer-Encoding"))) {
            // Each chunk is a hex size line, that many bytes, then a CRLF that line(in) in the
            // loop update consumes; for example, "a" is followed by 10 bytes. Size 0 ends the
            // loop, and the line after it must be empty, meaning no trailers.
            for (int n; (n = Integer.parseInt(line(in), 16)) > 0; line(in))
                body.write(in.readNBytes(n));
            assertEquals("", line(in));
        } else {
            // With no framing header, the body runs until the server closes.
            in.transferTo(body);
        }
        r.body = body.toString("ISO-8859-1");
        return r;
    }

    @Test
    public void mainServesTheErrorPagesOnPort80() throws Exception {
        // main is expected to return with the server starting in the background. The loop retries
        // the connect every 100 ms and rethrows on the 51st refusal.
        HttpServer.main(new String[0]);
        Socket s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = connect(80);
            } catch (ConnectException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }

        String reply = exchange(s, "GET /any HTTP/1.1\r\nHost: localhost\r\n\r\n");
        // SERVER_HEADER is a whole header line with its CRLF, so it is spliced into the expected
        // reply as it is.
        assertTrue(HttpResponse.SERVER_HEADER, HttpResponse.SERVER_HEADER.endsWith("/1.0-SNAPSHOT\r\n"));
        // With no application behind it, the server answers 404 with its HTML page, a
        // Content-Length equal to the page's length, and Connection: close.
        assertTrue(reply, reply.startsWith("HTTP/1.1 404 Not Found\r\n"
                                           + HttpResponse.SERVER_HEADER
                                           + "Content-Type: text/html\r\n"
                                           + "Content-Length: " + PAGE_404.length() + "\r\n"
                                           + "Connection: close\r\n\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\n" + PAGE_404));

        // An unparseable request line, and HTTP/1.0.
        assertTrue(exchange(connect(80), "GARBAGE\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request\r\n"));
        // A malformed version such as HTTP/1.x counts as a bad request too.
        assertTrue(exchange(connect(80), "GET /any HTTP/1.x\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request\r\n"));
        // HTTP/1.0 still gets the same 404 page and close.
        assertTrue(exchange(connect(80), "GET /any HTTP/1.0\r\n\r\n").endsWith("Connection: close\r\n\r\n" + PAGE_404));
        // A request line with no version gets the page alone.
        assertEquals(PAGE_404, exchange(connect(80), "GET /any\r\n"));
    }

    @Test
    public void embeddedServerKeepsTheConnectionAliveAndChunksLargeBodies() throws Exception {
        // Default keep-alive settings. Every request below shares one socket, so each reply must
        // be framed exactly for the next read to start at a status line.
        int port = start(null, null, null);
        try (Socket s = connect(port)) {
            send(s, get(10, ""));
            Reply r = read(s.getInputStream());
            assertEquals("HTTP/1.1 200 OK", r.status);
            assertEquals("10", r.headers.get("Content-Length"));
            // No Connection header means the server keeps the connection open.
            assertNull(r.headers.get("Connection"));
            assertEquals("abcdefghij", r.body);

            // The buffer's size still fits; one byte more is chunked.
            send(s, get(ResponseStream.BUFFER_SIZE, ""));
            r = read(s.getInputStream());
            assertEquals(String.valueOf(ResponseStream.BUFFER_SIZE), r.headers.get("Content-Length"));
            assertEquals(letters(ResponseStream.BUFFER_SIZE), r.body);

            // Three buffers' worth plus one byte overflows the buffer several times, and the
            // joined chunks must still give the letters in order.
            send(s, get(3 * ResponseStream.BUFFER_SIZE + 1, ""));
            r = read(s.getInputStream());
            assertEquals("chunked", r.headers.get("Transfer-Encoding"));
            assertNull(r.headers.get("Content-Length"));
            assertEquals(letters(3 * ResponseStream.BUFFER_SIZE + 1), r.body);

            // A flushed short body is committed with no length, and chunked too.
            send(s, get(5, "X-Flush: yes\r\n"));
            r = read(s.getInputStream());
            assertEquals("chunked", r.headers.get("Transfer-Encoding"));
            assertEquals("abcde", r.body);

            // HEAD: no body.
            send(s, get(10, "").replace("GET", "HEAD"));
            r = read(s.getInputStream());
            assertEquals("HTTP/1.1 200 OK", r.status);
            // HEAD reports a length of 0, so read takes no body and the socket is ready for the
            // next reply.
            assertEquals("0", r.headers.get("Content-Length"));

            // Connection: close ends it.
            send(s, get(2, "Connection: close\r\n"));
            r = read(s.getInputStream());
            assertEquals("close", r.headers.get("Connection"));
            assertEquals("ab", r.body);
            // A read of -1 shows that the server closed its side after the close reply.
            assertEquals(-1, s.getInputStream().read());
        }

        // Shutdown stops the listener.
        server.shutdown();
        // Cleared so that tearDown does not shut the server down a second time.
        server = null;
        try {
            // A refused connect shows the port no longer listens; if the connect succeeds, the
            // test fails.
            new Socket("localhost", port).close();
            fail("still listening");
        } catch (ConnectException e) {
        }
    }

    @Test
    public void keepAliveEndsAtTheLimits() throws Exception {
        // Allows at most one keep-alive connection, two requests per connection, and a one-second
        // idle timeout.
        int port = start("1", "2", "1");
        try (Socket a = connect(port); Socket b = connect(port)) {
            send(a, get(1, ""));
            // a takes the only keep-alive slot.
            assertNull(read(a.getInputStream()).headers.get("Connection"));

            // The one keep-alive slot is taken.
            send(b, get(1, ""));
            assertEquals("close", read(b.getInputStream()).headers.get("Connection"));
            assertEquals(-1, b.getInputStream().read());

            // The second request on a connection is the last.
            send(a, get(1, ""));
            assertEquals("close", read(a.getInputStream()).headers.get("Connection"));
            assertEquals(-1, a.getInputStream().read());
        }

        // Its slot is free again; the next request must come within the keep-alive timeout.
        Thread.sleep(200);
        try (Socket c = connect(port)) {
            send(c, get(1, ""));
            assertNull(read(c.getInputStream()).headers.get("Connection"));
            long waited = System.currentTimeMillis();
            assertEquals(-1, c.getInputStream().read());
            // The server must take more than 500 ms to close an idle connection, consistent with
            // the one-second timeout rather than an immediate close.
            assertTrue(System.currentTimeMillis() - waited > 500);
        }

        // HTTP/1.0 is not kept alive.
        try (Socket d = connect(port)) {
            // Rewriting the version makes this an HTTP/1.0 request, which gets close at once.
            send(d, get(1, "").replace("HTTP/1.1", "HTTP/1.0"));
            assertEquals("close", read(d.getInputStream()).headers.get("Connection"));
        }
    }

    @Test
    public void sendErrorReplacesBufferedOutputButNotCommittedOutput() throws Exception {
        int port = start(null, null, null);
        try (Socket s = connect(port)) {
            // Ten bytes are written and then the 500 is thrown with no flush, so the buffered
            // bytes are dropped.
            send(s, get(10, "X-Fail: yes\r\n"));
            Reply r = read(s.getInputStream());
            // The exception's status and message become both the status line and the HTML page.
            assertEquals("HTTP/1.1 500 Broken", r.status);
            // The error reply closes the connection.
            assertEquals("close", r.headers.get("Connection"));
            assertEquals("<HTML><TITLE>500 Broken</TITLE><BODY><h1>500 Broken</h1></BODY></HTML>", r.body);
        }

        // Once committed, the error page can't be sent: the connection closes mid-body.
        try (Socket s = connect(port)) {
            // The flush commits a 200 with chunked encoding, and the later failure just closes the
            // socket. The reply ends after one chunk of size a (hex for 10), with no terminating
            // zero chunk and no error page.
            String reply = exchange(s, get(10, "X-Flush: yes\r\nX-Fail: yes\r\n"));
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(reply, reply.endsWith("\r\n\r\na\r\nabcdefghij\r\n"));
        }
    }

    @Test
    public void httpsTransportServesOverTls() throws Exception {
        File dir = Files.createTempDirectory("https").toFile();
        File keyStore = new File(dir, "key.p12");
        // Uses keytool from the running JDK to make a throwaway RSA key pair in a PKCS12 store;
        // exit code 0 means the store was written.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
            "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        server = new HttpServer(new ThreadPool("test", 1, 4));
        HTTPTransport settings = new HTTPTransport();
        // Only the SSL switch is set here; the keystore path, password and type reach the
        // transport through the properties.
        settings.setSslEnabled(true);
        Properties props = new Properties();
        props.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        props.setProperty("javax.net.ssl.keyStorePassword", "secret1");
        props.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        int port = listen(settings, props);

        // The client trusts the server's own certificate, loaded from the same store, so the
        // self-signed certificate is accepted.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "secret1".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // The key managers are null, so the client presents no certificate of its own.
        tls.init(null, tmf.getTrustManagers(), null);
        Socket s = tls.getSocketFactory().createSocket("localhost", port);
        s.setSoTimeout(10000);

        String reply = exchange(s, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
        // Over TLS, the reply is the same 404 page as on a plain socket.
        assertTrue(reply, reply.startsWith("HTTP/1.1 404 Not Found\r\n"));
        assertTrue(reply, reply.endsWith(PAGE_404));
    }

    @Test
    public void socketPropertiesFileConfiguresTheListener() throws Exception {
        server = new HttpServer(new ThreadPool("test", 1, 4));
        File file = File.createTempFile("socket", ".properties");
        int port = freePort();
        // This system property, keyed by the port, names the socket-properties file the transport
        // is expected to read.
        System.setProperty("com.ibm.ws.http.socketProps." + port, file.getPath());
        try {
            HttpTransport transport = new HttpTransport();
            transport.setPort(String.valueOf(port));
            // The file is read: a value that isn't a number fails.
            Files.writeString(file.toPath(), "ReceiveBufferSize=lots\n");
            try {
                // ServerSocketFactory parses ReceiveBufferSize with Integer.parseInt, so the value
                // lots is expected to surface as a NumberFormatException from initialize.
                transport.initialize(server, null);
                fail("the socket properties were not read");
            } catch (NumberFormatException e) {
            }

            // Valid values: address reuse on and a 65536-byte receive buffer. ServerSocketFactory
            // applies both before it binds.
            Files.writeString(file.toPath(), "ReuseAddress=true\nReceiveBufferSize=65536\n");
            transport.initialize(server, null);
            server.addTransport(transport);
            // The request has no Host header and still gets the 404 page.
            String reply = exchange(connect(port), "GET / HTTP/1.1\r\n\r\n");
            assertTrue(reply, reply.startsWith("HTTP/1.1 404 Not Found\r\n"));
        } finally {
            // Cleared in finally so that a failed assertion does not leave this port's file
            // setting behind.
            System.clearProperty("com.ibm.ws.http.socketProps." + port);
        }
    }
}
