package com.ibm.ISecurityUtilityImpl;

/**
 * A security name may carry its realm in front of it, as
 * "realm/securityName".
 */
public class RealmSecurityName
{
    /**
     * @return the part of the name after the realm, for example "alice"
     *         for "myrealm/alice"; a name without a realm is returned as is.
     */
    public static String getSecurityName(String name)
    {
        if (name == null)
            return null;
        // Without a slash indexOf gives -1, so substring(0) returns the whole name. Only the first
        // slash splits the name.
        return name.substring(name.indexOf('/') + 1);
    }
}
