/*
 * Drives WSGUICallbackHandlerImpl end to end. handle runs on a worker thread so the test thread
 * stays free to work the dialog. The test finds the showing JDialog, fills its named fields and
 * clicks its buttons on the Swing event thread, then checks what ends up in the shared name and
 * password callbacks. Each test waits at most ten seconds for handle to return, so a dialog left
 * open fails the test instead of hanging it.
 */
package com.ibm.websphere.security.auth.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the login dialog; needs a display (run under xvfb-run).
 */
public class WSGUICallbackHandlerImplTest {
    /**
     * A single worker runs handle. shutdownNow in tearDown interrupts it if a test left it waiting
     * on a dialog.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final NameCallback name = new NameCallback("User name: ");
    private final PasswordCallback password = new PasswordCallback("Password: ", false);

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    /**
     * Returns the future of one handle call over both fields' callbacks; anything handle throws
     * comes back out of get as an ExecutionException.
     */
    private Future<?> handle() {
        final WSGUICallbackHandlerImpl handler = new WSGUICallbackHandlerImpl();
        return executor.submit(new Callable<Object>() {
            public Object call() throws Exception {
                handler.handle(new Callback[] { name, password });
                return null;
            }
        });
    }

    /** Waits for the login dialog to show. */
    private static JDialog dialog() throws Exception {
        // Polls every 50 ms, up to 200 times (about ten seconds), for a showing JDialog and
        // returns the first one found, so only one dialog is expected to be showing at a time.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    return (JDialog) w;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    /**
     * Depth-first search by component name. It returns the first match, or null if there is none,
     * in which case the casts in text, type and press fail with a NullPointerException.
     */
    private static Component find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName()))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static String text(JDialog d, String field) {
        return ((JTextComponent) find(d, field)).getText();
    }

    /**
     * setText goes through invokeAndWait so it runs on the event thread and is finished before the
     * test goes on.
     */
    private static void type(final JDialog d, final String field, final String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((JTextComponent) find(d, field)).setText(text));
    }

    private static void press(final JDialog d, final String button) throws Exception {
        // doClick also runs on the event thread and returns only after the button's action has
        // been handled there.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(d, button)).doClick());
    }

    @Test
    public void returnsTheValuesTypedIntoTheDialog() throws Exception {
        Future<?> done = handle();
        JDialog d = dialog();
        assertEquals("<default>", text(d, "cell"));
        // The realm label is expected to be the third child of the container that holds the cell
        // field.
        assertEquals("Realm (Cell) Name:", ((JLabel) ((JTextComponent) find(d, "cell")).getParent()
                                             .getComponent(2)).getText());

        // The spaces around the id check that the handler trims it to carol.
        type(d, "id", " carol ");
        type(d, "password", "pw123");
        press(d, "ok");
        done.get(10, TimeUnit.SECONDS);

        assertEquals("carol", name.getName());
        assertEquals("pw123", new String(password.getPassword()));
    }

    @Test
    public void cancelGivesNoNameAndAnEmptyPassword() throws Exception {
        Future<?> done = handle();
        JDialog d = dialog();
        type(d, "id", "carol");
        press(d, "cancel");
        done.get(10, TimeUnit.SECONDS);

        // Cancel leaves the name null, even though an id was typed, and gives a zero-length
        // password rather than a null one.
        assertNull(name.getName());
        assertEquals(0, password.getPassword().length);
    }

    @Test
    public void anEmptyUserIdShowsTheDialogOnceMoreWithBlankFields() throws Exception {
        Future<?> done = handle();
        // Pressing OK with the id left blank must bring up a second dialog, which the next
        // dialog() call finds.
        press(dialog(), "ok");

        JDialog again = dialog();
        assertEquals("", text(again, "id"));
        assertEquals("", text(again, "cell"));
        assertEquals("", text(again, "password"));
        press(again, "ok");

        // No third dialog: the handler gives up with empty values.
        done.get(10, TimeUnit.SECONDS);
        // After the second blank OK, the name is an empty string, unlike cancel, which leaves it
        // null.
        assertEquals("", name.getName());
        assertEquals(0, password.getPassword().length);
    }
}
