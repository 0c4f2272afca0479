/*
 * Feeds WSStdinCallbackHandlerImpl fixed input through System.in and captures System.out, then
 * checks the prompts it printed and the values it put into the name and password callbacks. setUp
 * swaps in a capture stream for standard output and makes fresh callbacks. tearDown restores both
 * original streams and clears the default-realm property, so every test starts with the real
 * streams and no configured realm.
 */
package com.ibm.websphere.security.auth.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ws.security.auth.WSLoginHelperImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WSStdinCallbackHandlerImplTest {
    private InputStream stdin;
    private PrintStream stdout;
    private ByteArrayOutputStream out;
    private NameCallback name;
    private PasswordCallback password;

    @Before
    public void setUp() {
        stdin = System.in;
        stdout = System.out;
        out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        name = new NameCallback("User name: ");
        password = new PasswordCallback("Password: ", false);
    }

    @After
    public void tearDown() {
        System.setIn(stdin);
        System.setOut(stdout);
        System.clearProperty(WSLoginHelperImpl.DEFAULT_REALM_PROPERTY);
    }

    /**
     * Encoding as ISO-8859-1 turns each character into one byte. Resetting out makes the returned
     * string hold only what this call printed.
     */
    private String handle(String input, Callback... callbacks) throws Exception {
        System.setIn(new ByteArrayInputStream(input.getBytes("ISO-8859-1")));
        out.reset();
        new WSStdinCallbackHandlerImpl().handle(callbacks);
        return out.toString();
    }

    @Test
    public void promptsAndStripsTheRealmFromTheUserId() throws Exception {
        // The CRLF ending of the first line and the realm before the slash are both expected to be
        // stripped, leaving alice.
        String shown = handle("myrealm/alice\r\nsecret\n", name, password);

        // Only the realm line ends with a line separator; the user and password prompts are
        // printed bare. With no realm property set, the realm shows as <default>.
        assertEquals("Realm (Cell) Name: <default>" + System.lineSeparator()
                     + "User name: Password: ", shown);
        assertEquals("alice", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());
    }

    @Test
    public void showsTheConfiguredRealm() throws Exception {
        System.setProperty(WSLoginHelperImpl.DEFAULT_REALM_PROPERTY, "cellA");

        String shown = handle("bob\nx\n", name, password);

        assertTrue(shown, shown.startsWith("Realm (Cell) Name: cellA"));
        assertEquals("bob", name.getName());
    }

    @Test
    public void inputThatEndsGivesNoNameAndTheNextCallSkipsThePrompt() throws Exception {
        // The input ends after the user line, before any password, so the name stays null and the
        // password comes back empty.
        handle("alice\n", name, password);
        assertNull(name.getName());
        assertEquals(0, password.getPassword().length);

        // The call after a failed read returns nothing without reading the input.
        String shown = handle("alice\nsecret\n", name, password);
        // The skipped call prints nothing at all, not even the prompts, although its input holds
        // both lines.
        assertEquals("", shown);
        assertNull(name.getName());
        assertEquals(0, password.getPassword().length);

        // The one after that prompts again.
        handle("alice\nsecret\n", name, password);
        assertEquals("alice", name.getName());
    }

    @Test
    public void rejectsAnUnsupportedCallbackAndPassesOverACredentialToken() throws Exception {
        // A credential-token callback among the others causes no error, and the name is still
        // read.
        handle("alice\nsecret\n", name, new WSCredTokenCallbackImpl(), password);
        assertEquals("alice", name.getName());

        TextOutputCallback text = new TextOutputCallback(TextOutputCallback.INFORMATION, "hi");
        try {
            // A TextOutputCallback makes handle throw, and the exception carries that same
            // callback.
            handle("alice\nsecret\n", name, text);
            fail("no UnsupportedCallbackException");
        } catch (UnsupportedCallbackException e) {
            assertEquals(text, e.getCallback());
        }
    }
}
