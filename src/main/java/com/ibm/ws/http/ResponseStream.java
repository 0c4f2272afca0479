package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.io.WriteStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream between the user's WriteStream and the socket's. It buffers
 * the body: a response finished before the buffer fills goes out with its
 * Content-Length; one that outgrows the buffer, or is flushed while
 * flushing is on, is committed with an unknown length and chunk-encoded
 * when the response's headers say so.
 *
 * @see HttpResponse
 */
public class ResponseStream extends OutputStream {
    private static final TraceComponent tc = Tr.register(ResponseStream.class, HttpServer.TRACE_NAME);

    /**
     * The end of a line in the status line, headers and chunks.
     */
    public static final byte[] CRLF = { '\r', '\n' };

    /**
     * The most body bytes held before the response is committed.
     */
    public static final int BUFFER_SIZE = 8192;

    private HttpResponse response;
    private WriteStream out;
    /**
     * One buffer per stream, reused across responses; start() only resets the count.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    private int length;
    private boolean committed;
    private boolean chunked;
    private boolean head;
    private boolean flush;

    /**
     * Initialize for the response and the socket's stream.
     */
    public void init(HttpResponse response, WriteStream out) {
        this.response = response;
        this.out = out;
    }

    /**
     * Re-start for the next response.
     */
    public void start() {
        length = 0;
        committed = false;
        chunked = false;
        head = false;
        // Flushing is on at the start of each response until setFlush(false) turns it off.
        flush = true;
    }

    public void write(int b)
    throws IOException {
        // A full buffer is sent before the next byte, which commits the response with an unknown
        // length.
        if (length == buffer.length)
            flushBuffer();
        buffer[length++] = (byte) b;
    }

    public void write(byte[] buf, int offset, int len)
    throws IOException {
        while (len > 0) {
            if (length == buffer.length)
                flushBuffer();
            // Copies at most the free space. A 20000-byte write sends 8192, then 8192, and holds
            // 3616 until finish.
            int n = Math.min(len, buffer.length - length);
            System.arraycopy(buf, offset, buffer, length, n);
            length += n;
            offset += n;
            len -= n;
        }
    }

    /**
     * Commits the response and sends what is buffered, while flushing is on.
     */
    public void flush()
    throws IOException {
        // While flushing is off, flush() neither commits nor sends, so the exact length can still
        // be known at finish.
        if (flush) {
            flushBuffer();
            out.flush();
        }
    }

    /**
     * Turns flushing on or off.
     */
    public void setFlush(boolean flush) {
        this.flush = flush;
    }

    /**
     * Ends the body: a response not yet committed goes out with the length
     * of what is buffered; a chunked one gets its last chunk.
     *
     * @param close true if the connection closes after this response
     * @param error true if this is an error page
     */
    public void finish(boolean close, boolean error)
    throws IOException {
        if (tc.isDebugEnabled()) Tr.debug(tc, "finish", new Object[] { new Boolean(close), new Boolean(error) });

        // Not yet committed means the whole body fits the buffer, so its exact length goes into
        // the headers.
        if (!committed)
            commit(length);
        flushBuffer();
        if (chunked) {
            // The last chunk is "0" CRLF, followed by the empty trailer line CRLF.
            out.write('0');
            out.write(CRLF);
            out.write(CRLF);
        }
        out.flush();
    }

    /**
     * Sends the HTTP 100 Continue status line straight to the client.
     */
    public void sendContinue()
    throws IOException {
        // Written straight to the socket stream, bypassing the buffer and without committing the
        // response.
        out.print("HTTP/1.1 100 Continue");
        out.write(CRLF);
        out.write(CRLF);
        out.flush();
    }

    /**
     * Discards the buffered body.
     */
    public void clear() {
        // Only buffered bytes are discarded; anything already sent stays sent.
        length = 0;
    }

    /**
     * @return true once the headers have been written.
     */
    public boolean isCommitted() {
        return committed;
    }

    /**
     * No body bytes go out for the rest of this response.
     */
    public void setHead() {
        head = true;
    }

    private void commit(int contentLength)
    throws IOException {
        committed = true;
        // writeHeaders decides whether the body is chunked; -1 marks an unknown length.
        chunked = response.writeHeaders(out, contentLength);
    }

    /**
     * Commits with an unknown length if need be, and sends the buffer, as a
     * chunk when chunked.
     */
    private void flushBuffer()
    throws IOException {
        if (!committed)
            commit(-1);
        // For HEAD the body is dropped, but the buffer is still emptied below.
        if (length > 0 && !head) {
            if (chunked) {
                // The chunk size is written in hex, so 8192 bytes is written as "2000".
                out.print(Integer.toHexString(length));
                out.write(CRLF);
            }
            out.write(buffer, 0, length);
            if (chunked)
                out.write(CRLF);
        }
        length = 0;
    }
}
