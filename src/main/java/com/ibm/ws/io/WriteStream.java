/*
 * Forwards bytes to the stream set by init and prints text as one byte per character. init must
 * come before any write, print or flush, since the target stream starts out null.
 */
package com.ibm.ws.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * An OutputStream that also prints text. Characters go out as ISO-8859-1;
 * one outside it goes out as '?'.
 */
public class WriteStream extends OutputStream
{
    private OutputStream os;
    private PrintWriter printWriter;

    /**
     * Sets the stream written to.
     */
    public void init(OutputStream os)
    {
        this.os = os;
    }

    public void write(int b) throws IOException
    {
        os.write(b);
    }

    public void write(byte[] buf, int offset, int length) throws IOException
    {
        os.write(buf, offset, length);
    }

    public void flush() throws IOException
    {
        os.flush();
    }

    public void print(String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++)
            print(s.charAt(i));
    }

    public void print(int i) throws IOException
    {
        print(String.valueOf(i));
    }

    public void print(char c) throws IOException
    {
        // A char below 256 goes out as its own byte: 'é' (233) is written as 233, while 'Ā' (256)
        // becomes '?'.
        os.write(c < 256 ? c : '?');
    }

    /**
     * @return a PrintWriter that prints straight into this stream.
     */
    public PrintWriter getPrintWriter()
    {
        if (printWriter == null) {
            // Created once and then reused. Its characters pass through print(char) and get the
            // same mapping, and its flush flushes this stream. Its close does nothing, so closing
            // the writer leaves the socket stream open.
            printWriter = new PrintWriter(new Writer() {
                public void write(char[] buf, int offset, int length) throws IOException
                {
                    for (int i = offset; i < offset + length; i++)
                        print(buf[i]);
                }

                public void flush() throws IOException
                {
                    WriteStream.this.flush();
                }

                public void close()
                {
                }
            });
        }
        return printWriter;
    }
}
