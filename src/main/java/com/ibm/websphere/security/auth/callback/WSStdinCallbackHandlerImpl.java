package com.ibm.websphere.security.auth.callback;

import com.ibm.ISecurityL13SupportImpl.SecurityMessages;
import com.ibm.ISecurityUtilityImpl.RealmSecurityName;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.auth.WSLoginHelperImpl;
import com.ibm.ws.security.common.auth.util.WSStdinLoginPrompt;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * <p>
 * WSStdinCallbackHandlerImpl collects the user name and password from
 * standard input to perform authentication.
 * <p>
 * The default realm (cell) name is displayed to the user before the
 * user name and password are prompted for.
 * <p>
 * 
 * @see WSGUICallbackHandlerImpl
 */
public class WSStdinCallbackHandlerImpl implements CallbackHandler
{
    //----------------------------------------------------------
    // Private Static Data Members
    //----------------------------------------------------------
    private static final String realmNamePrompt =
        SecurityMessages.getMsgOrUseDefault("RealmName",
                                            "Realm (Cell) Name");

    /**
     * Taken from the platform, so the realm line ends with the local line separator.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Static, so the retry state is shared by all instances and threads in the JVM, not held per
     * handler.
     */
    private static int stdinRetry = 0; // Track the number of retries

    //----------------------------------------------------------
    // Private Data Members
    //----------------------------------------------------------
    private String userName = "";
    private String password = "";
    private String realmName = "";
    private String userNamePrompt = "";
    private String passwordPrompt = "";
    private boolean passwordEcho = false;
    private static final TraceComponent tc =
        Tr.register(WSStdinCallbackHandlerImpl.class,
                    null,
                    "com.ibm.ejs.resources.security");

    // ---------------------------------------------------------
    // public WSStdinCallbackHandlerImpl()
    //
    // - creates a new instance of the WSStdinCallbackHandlerImpl
    //   and initializes the realm name with the default realm
    // ---------------------------------------------------------
    public WSStdinCallbackHandlerImpl()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "WSStdinCallbackHandlerImpl()");

        // The default realm name is only printed for the user; it is never sent back through the
        // callbacks.
        realmName = WSLoginHelperImpl.getDefaultRealmName();
        if (realmName == null || realmName.length() == 0)
            realmName = "<default>";

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Realm Name: " + realmName);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "WSStdinCallbackHandlerImpl()");
    }

    //---------------------------------------------------------
    // public void handle(Callback[] callbacks)
    //
    // - collects name and password information from the user
    // - the password is piped to the caller via a call to the
    //   callback object passed in
    // 
    // @param callbacks the callbacks to handle
    // @exception IOException Signals that an I/O error has occurred.
    // @exception UnsupportedCallbackException if a callback is not an
    // instance of NameCallback, PasswordCallback or WSCredTokenCallbackImpl
    // 
    //----------------------------------------------------------
    public void handle(Callback[] callbacks)
        throws IOException, UnsupportedCallbackException {
        int i = 0;
        int size = 0;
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
        // The first pass reads the prompts and default name; the default name is replaced once
        // credentials are read.
        for (i = 0; i < size; i++) {
            Callback callback = callbacks[i];
            if (callback instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback)callback;
                userNamePrompt = nameCallback.getPrompt();
                userName = nameCallback.getDefaultName();
            } else if (callback instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback)callback;
                passwordPrompt = passwordCallback.getPrompt();
                passwordEcho = passwordCallback.isEchoOn();
            }
        }
        try {
            // After a failed read (null result), the next call skips prompting, resets the counter
            // and returns null credentials. In effect, every other call after a failure gets no
            // prompt.
            if (stdinRetry < 1) {
                //--------------------------------------------------
                // Print the Realm Name to the command line.
                //--------------------------------------------------
                System.out.print(realmNamePrompt + ": " +
                                 realmName + NEW_LINE);
                // Flushing makes the realm line appear before the prompt reads input.
                System.out.flush();

                //--------------------------------------------------
                // Prompt for UserId/Password
                //--------------------------------------------------
                WSStdinLoginPrompt stdinLoginPrompt = new WSStdinLoginPrompt(userNamePrompt, passwordPrompt);

                //--------------------------------------------------
                // Convert the UserId to its security name.
                //--------------------------------------------------
                String[] uidAndPassword = stdinLoginPrompt.getUidAndPassword();
                if (uidAndPassword != null) {
                    // Index 1 is the password and index 0 the user id, which is mapped to its
                    // security name before it is stored.
                    password = uidAndPassword[1];
                    userName = RealmSecurityName.getSecurityName(uidAndPassword[0]);
                    stdinRetry = 0;
                } else {
                    stdinRetry++;
                    userName = null;
                    password = null;
                }
            } else {
                // Reset so that the next call prompts again.
                stdinRetry = 0;
                userName = null;
                password = null;
            }
        } catch (Exception e) {
            // Any failure, including a mapping error, is logged, and the handler carries on with
            // no name and an empty password, as after a failed read.
            FFDCFilter.processException(e, "com.ibm.websphere.security.auth." +
                                           "callback.WSStdinCallbackHandlerImpl.handle",
                                        "197", this);

            //----------------------------------------------------------
            // Log unexpected exceptions and issue a specific error
            // message/trace.
            //----------------------------------------------------------
            Tr.error(tc, "security.jaas.SystemInputError", new Object[] { e });
            userName = null;
            password = null;
        }
        //----------------------------------------------------------
        // For each callback in the list, handle the callback as defined
        // by the properties within the callback.
        //----------------------------------------------------------
        for (i = 0; i < size; i++) {
            Callback callback = callbacks[i];
            if (callback instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback)callback;
                nameCallback.setName(userName);
            } else if (callback instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback)callback;
                // A null password is sent as an empty char array so the PasswordCallback always
                // holds an array.
                passwordCallback.setPassword((password == null) ? new char[0] : password.toCharArray());
            } else if (callback instanceof WSCredTokenCallbackImpl) {
                // Do nothing with the WSCredTokenCallbackImpl
            } else {
                throw new UnsupportedCallbackException(callback, "Unsupported callback");
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "handle(callbacks)");
        return;
    }
}
