package com.ibm.ws.security.common.auth.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prompts for a user id and a password on standard output and reads them
 * from standard input. When a console is attached the password is read
 * without echo.
 */
public class WSStdinLoginPrompt
{
    private String userPrompt;
    private String passwordPrompt;

    private static final TraceComponent tc = Tr.register(WSStdinLoginPrompt.class);

    public WSStdinLoginPrompt(String userPrompt, String passwordPrompt)
    {
        this.userPrompt = userPrompt;
        this.passwordPrompt = passwordPrompt;
    }

    /**
     * @return { user id, password }, or null when the input ends before
     *         both have been read.
     */
    public String[] getUidAndPassword() throws IOException
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getUidAndPassword()");

        String uid = null;
        String password = null;
        Console console = System.console();
        if (console != null) {
            // The "%s" format prints the prompt exactly as given, so a '%' in it is not read as a
            // format directive.
            uid = console.readLine("%s", userPrompt);
            if (uid != null) {
                char[] pw = console.readPassword("%s", passwordPrompt);
                if (pw != null)
                    password = new String(pw);
            }
        } else {
            uid = prompt(userPrompt);
            if (uid != null)
                password = prompt(passwordPrompt);
        }

        // A user id alone gives null, so a caller gets both values or neither. An empty line still
        // counts as read.
        String[] result = (password == null) ? null : new String[] { uid, password };

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getUidAndPassword()", (result == null) ? "null" : uid);

        return result;
    }

    /**
     * Prints the prompt and reads one line from standard input, byte by byte
     * so that nothing after the line is taken from the stream.
     *
     * @return the line without its end, or null at the end of the input.
     */
    private static String prompt(String text) throws IOException
    {
        System.out.print(text);
        System.out.flush();

        InputStream in = System.in;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        // Null only when the input ends before any byte; an empty line returns "".
        if (c < 0)
            return null;
        // Reading stops at '\n' and takes nothing more, so the next prompt starts at the following
        // line.
        while (c >= 0 && c != '\n') {
            line.write(c);
            c = in.read();
        }
        String s = line.toString();
        // A '\r' before the '\n' is cut, so "alice\r\n" gives "alice". The bytes are decoded with
        // the platform's default charset.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
