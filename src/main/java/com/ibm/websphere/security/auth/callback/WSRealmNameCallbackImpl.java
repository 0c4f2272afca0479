/*
 * Carries a realm name through a JAAS login exchange. The creator supplies a prompt and optionally
 * a default realm, a callback handler stores the chosen realm with setRealmName, and the caller
 * reads it back with getRealmName. Each accessor only traces and returns its stored field.
 */
package com.ibm.websphere.security.auth.callback;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import javax.security.auth.callback.Callback;

/**
 * <p>
 * WSRealmNameCallbackImpl is a specialized Callback allowing
 * for the passing of a Realm Name.
 * <p>
 * If the default realm name is known, it may also be set within the
 * callback.
 * 
 */
public class WSRealmNameCallbackImpl implements Callback
{
    /**
     * Stays null when the one-argument constructor is used.
     */
    private String defaultRealmName;
    /**
     * Stays null until setRealmName is called; the default realm is never copied into it.
     */
    private String realmName;
    private String prompt;

    private static final TraceComponent tc = Tr.register(WSRealmNameCallbackImpl.class);

    public WSRealmNameCallbackImpl(String prompt)
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "WSRealmNameCallbackImpl(prompt = \"" +
                         prompt + "\")");

        // Leaves both realm fields null, so getDefaultRealmName and getRealmName return null until
        // a realm is set.
        this.prompt = prompt;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "WSRealmNameCallbackImpl(prompt)");
    }

    public WSRealmNameCallbackImpl(String prompt, String defaultRealmName)
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "WSRealmNameCallbackImpl(prompt = \"" +
                         prompt + "\", defaultRealmName = \"" +
                         defaultRealmName + "\")");

        this.prompt = prompt;
        this.defaultRealmName = defaultRealmName;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "WSRealmNameCallbackImpl(prompt, defaultRealmName)");
    }

    public void
        setRealmName(String realmName)
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "setRealmName(realmName = \"" +
                         realmName + "\")");

        // Overwrites any earlier value and accepts null.
        this.realmName = realmName;

        if (tc.isEntryEnabled())
            Tr.exit(tc, "setRealmName(realmName)");
    }

    public String
        getRealmName()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getRealmName()");

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getRealmName() -> " + realmName);

        return realmName;
    }

    public String
        getDefaultRealmName()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getDefaultRealmName()");

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getDefaultRealmName() -> " + defaultRealmName);

        return defaultRealmName;
    }

    public String
        getPrompt()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getPrompt()");

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getPrompt() -> " + prompt);

        return prompt;
    }

    public String
        toString()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "toString()");

        if (tc.isEntryEnabled())
            Tr.exit(tc, "toString() -> " + getClass().getName());

        // Returns only the class name, so the prompt and realm values never appear in toString
        // output or in its trace.
        return getClass().getName();
    }
}
