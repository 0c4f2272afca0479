/*
 * Collects a user name, realm (cell) name and password for a JAAS login through a graphical login
 * panel, and writes them back into the caller's callbacks. The constructor seeds the realm from
 * the default realm name. handle reads prompts and the default name from the callbacks, shows the
 * panel up to twice while the entered id is empty, and then fills each NameCallback and
 * PasswordCallback. Instance fields carry the values between the panel attempts and the final fill
 * loop.
 */
package com.ibm.websphere.security.auth.callback;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.security.auth.WSLoginHelperImpl;
import com.ibm.ws.security.common.auth.util.WSLoginPanel;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * CallbackHandler that collects the user name, realm (cell) name and
 * password through a GUI login panel.
 **/
public class WSGUICallbackHandlerImpl implements CallbackHandler
{
    //----------------------------------------------------------
    // Private Static Data Members
    //----------------------------------------------------------
    private static int stdinRetry = 0;

    //----------------------------------------------------------
    // Private Data Members
    //----------------------------------------------------------
    private String userName = "";
    private String password = "";
    private String realmName = "";
    private String userNamePrompt = "";
    private String passwordPrompt = "";
    private boolean passwordEcho = false;
    /**
     * Holds the last return code from showPanel; only WSLoginPanel.OK counts as acceptance.
     */
    private int result = 0;

    private static final TraceComponent tc =
        Tr.register(WSGUICallbackHandlerImpl.class,
                    null,
                    "com.ibm.ejs.resources.security");

    // ---------------------------------------------------------
    // public WSGUICallbackHandlerImpl()
    //
    // - creates a new instance of the WSGUICallbackHandlerImpl
    //   and initializes the realm name with the default realm
    // ---------------------------------------------------------
    public WSGUICallbackHandlerImpl()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "WSGUICallbackHandlerImpl()");

        realmName = WSLoginHelperImpl.getDefaultRealmName();

        // Falls back to the literal "<default>" when no default realm is known, so the panel's
        // realm field is not blank on first display.
        if (realmName == null || realmName.length() == 0)
            realmName = "<default>";

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Realm Name: " + realmName);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "WSGUICallbackHandlerImpl()");
    }

//---------------------------------------------------------
// public void handle(Callback[] callBacks)
//
// - collects name and password information from the user
// - the password is piped to the caller via a call to the
//   callback object passed in
//----------------------------------------------------------
    public void handle(Callback[] callbacks)
        throws IOException, UnsupportedCallbackException {

        int i = 0;
        int size = 0;

        // A null or empty array returns at once, before any panel is shown; size is assigned
        // inside this condition and reused by every later loop.
        if (callbacks == null || (size = callbacks.length) == 0) {
            if (tc.isEntryEnabled())
                Tr.entry(tc, "handle(callbacks = \"{ }\")");

            if (tc.isEntryEnabled())
                Tr.exit(tc, "handle(callbacks)");

            return;
        }

        //----------------------------------------------------------
        // Print the signature of the callback being invoked.
        //----------------------------------------------------------
        if (tc.isEntryEnabled()) {
            // Builds the trace text only when entry tracing is on, e.g. "{
            // javax.security.auth.callback.NameCallback,
            // javax.security.auth.callback.PasswordCallback }".
            StringBuffer class_names = new StringBuffer();
            class_names.append("{ ");
            for (i = 0; i < size; i++) {
                class_names.append(callbacks[i].getClass().getName());
                if (i < (size - 1))
                    class_names.append(", ");
            }
            class_names.append(" }");

            Tr.entry(tc, "handle(callbacks = \"" +
                         class_names.toString() + "\")");
        }

        boolean callBackRetrieved = false;
        int numberOfRetries = 0;

        // This first pass only reads prompts and the default name; unsupported callback types are
        // not rejected here, so they surface only after the panel has been shown.
        for (i = 0; i < size; i++) {
            Callback callback = callbacks[i];
            if (callback instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback)callback;
                userNamePrompt = nameCallback.getPrompt();
                // getDefaultName returns null when the callback was created without a default, and
                // that value becomes the panel's initial user id.
                userName = nameCallback.getDefaultName();
            } else if (callback instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback)callback;
                passwordPrompt = passwordCallback.getPrompt();
                passwordEcho = passwordCallback.isEchoOn();
            }
        }

        // Prompt user for User Id information.  Display a GUI
        // dialog panel to the user to collect authentication
        // information.
        WSLoginPanel lpanel = null;
        // Shows the panel at most twice. An OK with an empty id clears the fields and retries
        // once; a second empty id ends the loop with userName set to "" rather than null.
        while (callBackRetrieved == false) {
            lpanel = new WSLoginPanel(userName, realmName, password,
                                      0,
                                      userNamePrompt, "",
                                      passwordPrompt);
            result = lpanel.showPanel();

            // OK means the entered values are to be used;
            // anything else cancels the login.
            if (result == WSLoginPanel.OK) {
                String tmpuserName = lpanel.getId();
                if (tmpuserName != null && tmpuserName.length() > 0) {
                    // Trimming happens after the length check, so an id of only spaces, e.g. "  ",
                    // becomes "" and fails the non-empty check below.
                    userName = new String(tmpuserName.trim());
                } else {
                    userName = "";
                    realmName = "";
                    password = "";
                }

                // Only a non-empty trimmed id accepts the panel; the realm and password are read
                // from the panel only in this case.
                if (userName != null && userName.length() > 0) {
                    String tmpRealmName = lpanel.getCell();
                    if (tmpRealmName != null && tmpRealmName.length() > 0)
                        realmName = new String(tmpRealmName.trim());
                    else
                        realmName = "";

                    String tmppassword = lpanel.getPassword();
                    if (tmppassword != null && tmppassword.length() > 0)
                        password = new String(tmppassword);
                    else
                        password = "";

                    lpanel.dispose();
                    lpanel = null;
                    callBackRetrieved = true;
                } else {
                    realmName = "";
                    userName = "";
                    password = "";
                }
            } else {
                // Treats any result other than OK as a cancel: all three values become null, so
                // the NameCallback later receives null and the PasswordCallback an empty array.
                lpanel.dispose();
                lpanel = null;
                userName = null;
                realmName = null;
                password = null;
                callBackRetrieved = true;
            }
            // Reached only after an OK with an empty id. That branch did not dispose the panel, so
            // it is disposed here before the next attempt or before leaving the loop.
            if (callBackRetrieved == false) {
                lpanel.dispose();
                lpanel = null;
                // numberOfRetries starts at 0, so the first empty id allows one more panel and the
                // second ends the loop.
                if (numberOfRetries < 1) {
                    numberOfRetries++;
                } else {
                    callBackRetrieved = true;
                }
            }
        } // end while

        //----------------------------------------------------------
        //  For each callback in the list, handle the callback as defined
        //  by the properties within the callback.
        //----------------------------------------------------------
        for (i = 0; i < size; i++) {
            Callback callback = callbacks[i];
            if (callback instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback)callback;
                nameCallback.setName(userName);
            } else if (callback instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback)callback;
                // Passes a null password (after a cancel) as an empty char array rather than null.
                passwordCallback.setPassword((password == null) ? new char[0] : password.toCharArray());
            } else if (callback instanceof WSCredTokenCallbackImpl) {
                // Do nothing with the WSCredTokenCallbackImpl
            } else {
                // Throws on the first callback of any other type, after earlier callbacks in the
                // array have already been filled.
                throw new UnsupportedCallbackException(callback, "Unsupported callback");
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "handle(callbacks)");

        return;
    }
}
