package com.ibm.ws.security.auth;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * Login helper for the callback handlers.
 */
public class WSLoginHelperImpl
{
    /**
     * The system property that names the default realm (cell).
     */
    public static final String DEFAULT_REALM_PROPERTY = "com.ibm.ws.security.defaultRealmName";

    private static final TraceComponent tc = Tr.register(WSLoginHelperImpl.class);

    /**
     * @return the default realm name, or null when none is configured.
     */
    public static String getDefaultRealmName()
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getDefaultRealmName()");

        // Read on every call, so a change to the property takes effect at once. An unset property
        // gives null.
        String realmName = System.getProperty(DEFAULT_REALM_PROPERTY);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getDefaultRealmName() -> " + realmName);

        return realmName;
    }
}
