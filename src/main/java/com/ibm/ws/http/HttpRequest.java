package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Request object for the HttpServer: the request line and headers of one
 * request read from a connection.
 *
 * @see HttpResponse
 */
public class HttpRequest {
    private static final TraceComponent tc = Tr.register(HttpRequest.class, HttpServer.TRACE_NAME);

    private String method;

    /**
     * The version times 1000: 1000 is HTTP/1.0 and 1001 HTTP/1.1; 9 is a
     * request line without a version (HTTP/0.9).
     */
    private int version;

    /**
     * The headers by lower-case name; a repeated header's values are joined
     * with commas.
     */
    private HashMap headers = new HashMap();

    /**
     * Reads the next request line and headers.
     *
     * @return false if the stream ends before a request.
     * @exception HttpException 400 if the request can't be parsed.
     */
    boolean read(InputStream in)
    throws IOException, HttpException {
        // Fields are reset first, because one request object serves every request on a connection.
        method = null;
        // A request that can't be parsed is answered as HTTP/1.0, with headers.
        version = 1000;
        headers.clear();

        String line = readLine(in);
        if (line == null)
            return false;
        if (tc.isDebugEnabled()) Tr.debug(tc, "request line", line);

        // Splits on runs of whitespace, so "GET  /  HTTP/1.1" still gives three parts.
        String[] parts = line.trim().split("\\s+");
        if (parts.length == 2) {
            // A request line without a version has no headers either.
            method = parts[0];
            // 9 keeps the version below 1000, so such a connection is never kept alive.
            version = 9;
            return true;
        }
        if (parts.length != 3 || !parts[2].startsWith("HTTP/"))
            throw new HttpException(400, "Bad Request");
        // For "HTTP/1.1" the dot is at 6, giving 1*1000 + 1 = 1001. Without a dot, substring
        // throws and the request gets a 400.
        int dot = parts[2].indexOf('.');
        try {
            version = Integer.parseInt(parts[2].substring(5, dot)) * 1000
                      + Integer.parseInt(parts[2].substring(dot + 1));
        } catch (RuntimeException e) {
            throw new HttpException(400, "Bad Request");
        }
        method = parts[0];

        // Headers end at an empty line.
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            // A colon at 0 means an empty name, and no colon gives -1. Both are rejected,
            // including continuation lines.
            if (colon <= 0)
                throw new HttpException(400, "Bad Request");
            // Names are lower-cased, and getHeader lower-cases too, so lookups ignore case.
            String name = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            String old = (String) headers.get(name);
            // Two Accept lines with "a" and "b" become "a, b".
            headers.put(name, old == null ? value : old + ", " + value);
        }
        // The stream ended before the empty line, so the headers are incomplete.
        if (line == null)
            throw new HttpException(400, "Bad Request");
        return true;
    }

    /**
     * Reads one line, ended by LF or CRLF, as ISO-8859-1.
     *
     * @return the line without its end, or null at the end of the stream.
     */
    private static String readLine(InputStream in)
    throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Only an immediate end of stream gives null. A last line without LF is still returned.
        int c = in.read();
        if (c < 0)
            return null;
        while (c >= 0 && c != '\n') {
            line.write(c);
            c = in.read();
        }
        // ISO-8859-1 maps each byte to one char, so no byte is lost or rejected.
        String s = line.toString("ISO-8859-1");
        // Only one trailing CR is dropped, so LF and CRLF ends give the same line.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * @return the request method, such as GET or HEAD.
     */
    public String getMethod() {
        return method;
    }

    /**
     * @return the HTTP version times 1000 (1000 is HTTP/1.0, 1001 HTTP/1.1),
     *         below 1000 for a request line without a version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return the value of the named header, or null if there is none.
     */
    public String getHeader(String name) {
        return (String) headers.get(name.toLowerCase());
    }
}
