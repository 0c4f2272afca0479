package com.ibm.ISecurityL13SupportImpl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the security component.
 */
public class SecurityMessages
{
    /**
     * The bundle the security messages are looked up in.
     */
    public static final String BUNDLE = "com.ibm.ejs.resources.security";

    /**
     * @return the message for the key from the security bundle, or the
     *         default when there is no bundle or no such key.
     */
    public static String getMsgOrUseDefault(String key, String defaultMsg)
    {
        try {
            // getBundle and getString both throw MissingResourceException, so this one catch
            // covers a missing bundle and a missing key.
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return defaultMsg;
        }
    }
}
