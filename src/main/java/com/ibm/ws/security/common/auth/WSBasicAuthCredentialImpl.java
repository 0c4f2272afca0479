/*
 * Holds a basic-auth credential made of a security name, realm and password on top of an inherited
 * CORBA credential, and can renew that CORBA credential. The constructor stores the three values,
 * taking the default realm when none is given. refresh later passes them back to WSLoginHelperImpl
 * to get a new CORBA credential. A destroyed credential cannot be refreshed, and _cleanup sets the
 * CORBA credential to null.
 */
package com.ibm.ws.security.common.auth;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.auth.WSLoginHelperImpl;

import java.security.AccessController;

import javax.security.auth.RefreshFailedException;
import javax.security.auth.login.LoginException;

import org.omg.SecurityLevel2.Credentials;

public class WSBasicAuthCredentialImpl extends WSCredentialImpl
{

	private static final TraceComponent tc =
		Tr.register(
						WSBasicAuthCredentialImpl.class,
						null,
						"com.ibm.ejs.resources.security");
	/**
	 * refresh the credential.
	 */

	public void refresh() throws RefreshFailedException {

		if (tc.isEntryEnabled())
			Tr.entry(tc, "refresh()");
        SecurityManager sm = System.getSecurityManager();
        // With a security manager installed, the caller needs REFRESH_PERMISSION; without one the
        // check is skipped.
        if (sm != null)
            sm.checkPermission(REFRESH_PERMISSION);

		// Comes after the permission check, so a caller without permission gets a
		// SecurityException even for a destroyed credential.
		if (isDestroyed())
			throw new RefreshFailedException(
				"Credential is destroyed, can not be used.");
		Credentials newCred;
		try {
			newCred =
				WSLoginHelperImpl.refresh(
					getSecurityName(),
					getRealmName(),
					getPassword());
            // Runs only if the helper returned; if it throws, CORBACred keeps its old value. The
            // inherited remove action runs before the swap and the add action after it.
            AccessController.doPrivileged(removeCredential);
			CORBACred = newCred;
            AccessController.doPrivileged(addCredAction);
		} catch (LoginException e) {
			FFDCFilter.processException(
				e,
				"com.ibm.ws.security.common.auth.WSBasicAuthCredentialImpl.refresh",
				"86",
				this);
			Tr.error(
				tc,
				"security.jaas.LoginException",
				new Object[] { e });

			throw new RefreshFailedException(
				"Login Exception: " + e.getMessage());

		} catch (Exception e) {
			FFDCFilter.processException(
				e,
				"com.ibm.ws.security.common.auth.WSBasicAuthCredentialImpl.refresh",
				"90",
				this);
			Tr.error(
				tc,
				"security.jaas.LoginException",
				new Object[] { e });

			throw new RefreshFailedException(
				"Login Exception: " + e.getMessage());
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "refresh()");
	}

	/**
	 * Creates a WSBasicAuthCredentialImpl
	 */
	public WSBasicAuthCredentialImpl(
		Credentials CORBACred,
		String username,
		String realmname,
		String password) {
		super(CORBACred);
		if (tc.isEntryEnabled())
			Tr.entry(
				tc,
				"WSBasicAuthCredentialImpl(CORBACred, username = \""
					+ username
					+ "\", realmname = "
					+ realmname
					+ "\", password = \"XXXXXXXX\")");

		// Failures here are logged but not rethrown, so the object is still built, possibly with
		// some values unset.
		try {
			setSecurityName(username);
			setPassword(password);
			// A null or empty realm such as "" is replaced by the helper's default realm name.
			if (realmname == null || realmname.length() == 0) {
				realmname = WSLoginHelperImpl.getDefaultRealmName();

				if (tc.isDebugEnabled())
					Tr.debug(
						tc,
						"Realm name was null, use default, realm name: "
							+ realmname);
			}
			setRealmName(realmname);
		}
		
		catch (Exception e) {
			FFDCFilter.processException(
				e,
				"com.ibm.ws.security.common.auth.WSBasicAuthCredentialImpl.init",
				"125",
				this);
			Tr.error(
				tc,
				"security.jaas.LoginException",
				new Object[] { e });
		}

		if (tc.isEntryEnabled())
			Tr.exit(
				tc,
				"WSBasicAuthCredentialImpl(CORBACred, username, realmname, password)");
	}

	/**
	 * Clears the CORBA credential.
	 */
	void _cleanup() {

		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "_cleanup()");
		}
		// Only CORBACred is cleared here; the name, realm and password setters are not called.
		CORBACred = null;

		if (tc.isEntryEnabled()) {
			Tr.exit(tc, "_cleanup()");
		}
	}

}
