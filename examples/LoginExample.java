import com.ibm.websphere.security.auth.callback.WSGUICallbackHandlerImpl;
import com.ibm.websphere.security.auth.callback.WSStdinCallbackHandlerImpl;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * Asks for a user name and password the way a login module does, through
 * the standard-input handler ("stdin", the default) or the dialog ("gui").
 *
 * java -cp target/classes examples/LoginExample.java [stdin|gui]
 */
public class LoginExample
{
    public static void main(String[] args) throws Exception
    {
        // Any first argument other than "gui", or none, picks the standard-input handler.
        CallbackHandler handler = (args.length > 0 && args[0].equals("gui"))
            ? new WSGUICallbackHandlerImpl()
            : new WSStdinCallbackHandlerImpl();

        NameCallback name = new NameCallback("User name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        // The handler fills both callbacks in place, and their values are read back below.
        handler.handle(new Callback[] { name, password });

        System.out.println();
        System.out.println("Name: " + name.getName());
        // Only the length is printed, so the password text is not echoed.
        System.out.println("Password length: " + password.getPassword().length);
        // Exits explicitly, because Swing's event thread may otherwise keep the JVM running after
        // the dialog.
        System.exit(0);
    }
}
