package com.ibm.websphere.security.auth;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Set;

import javax.security.auth.Subject;

import org.omg.SecurityLevel2.Credentials;

/**
 * Provides the WebSphere-specific extensions to the
 * Subject class.
 * <p>This class builds upon the javax.security.auth.Subject class
 * by providing additional methods used for mapping an identity to an OMG
 * credential.</p>
 *
 * <P>The identity is taken from the first org.omg.SecurityLevel2.Credentials
 * object in the public credentials set of the JAAS Subject or, if there is
 * none, in its private credentials set. Objects of any other type in these
 * sets are ignored.</P>
 */

public class WSSubject
{
	//  Trace
	private static final TraceComponent tc = Tr.register(WSSubject.class, null,
			"com.ibm.ejs.resources.security");

	/**
	  * Invokes <code>Subject.doAs</code> with the Credentials found in the
	  * JAAS Subject set as the invocation credential of the ORB SecurityCurrent
	  * while the action runs. Afterwards the previous invocation credential is restored.
	  * <P>If the Subject holds no org.omg.SecurityLevel2.Credentials object,
	  * no credential is pushed before the action runs.</P>
	  *
	  * @param   subject The caller Subject.
	  *              This Subject may be <code>null</code>.
	  * @param   privilegedAction The PrivilegedAction to perform.
	  * @return  The returned Object value from
	  *              <code>PrivilegedAction.run()</code>.
	  * @throws  UndeclaredThrowableException if the action throws, or if the
	  *              invocation credential cannot be switched.
	  * @throws  java.lang.NullPointerException if the PrivilegedAction
	  *             action is <code>null</code>.
	  * @throws  java.lang.SecurityException if a security manager exists and the caller
	  *             does not have permission to perform this operation.
	  */
	public static Object doAs(javax.security.auth.Subject subject,
			java.security.PrivilegedAction privilegedAction)
	{
		if (tc.isEntryEnabled())
		{
			Tr.entry(tc, "doAs(Subject, PrivilegedAction)");
		}

		// Check for security manager
		SecurityManager securityManager = System.getSecurityManager();
		// The permission check runs before the null-action check, so a caller without the
		// permission gets a SecurityException even when the action is null.
		if (securityManager != null)
			securityManager.checkPermission(new javax.security.auth.AuthPermission(
					"doAs"));

		// Check for parameter(s)
		if (privilegedAction == null)
		{
			throw new NullPointerException("invalid null action provided");
		}

		// Temporarily push the ORB Current
		Credentials oldCreds = null;
		boolean pushed = false;

		if (subject != null)
		{
			// Public credentials take precedence; the private set is read only when the public set
			// has none. Under a security manager, Subject requires a PrivateCredentialPermission
			// for that read. The SecurityException it throws is not wrapped.
			Set privCreds = subject.getPublicCredentials(Credentials.class);
			if (privCreds == null || privCreds.isEmpty())
				privCreds = subject.getPrivateCredentials(Credentials.class);
			if (privCreds != null && !privCreds.isEmpty())
			{
				// When the set holds several Credentials objects, the one used is whichever comes
				// first in the set's iteration order.
				Credentials creds = (Credentials) privCreds.toArray()[0];

				try
				{
					// Push reads the current invocation credential before replacing it, so
					// oldCreds may be null when none was set. If push throws, the method exits
					// before the try below, so no pop runs.
					oldCreds = pushInvocationCredential(creds);
					pushed = true;
				}
				catch (Throwable ex)
				{
					if (tc.isDebugEnabled())
					{
						Tr.debug(tc,
								"WSSubject.doAs(Subject, PrivilegedAction) push Exception caught");
						ex.printStackTrace();
					}
					throw new UndeclaredThrowableException(ex);
				}
			}
		}

		Object ret = null;
		// Every failure of the action leaves as an UndeclaredThrowableException, whether a
		// RuntimeException or an Error; callers get the original from getUndeclaredThrowable().
		// The SecurityException and NullPointerException from the earlier checks are not wrapped.
		try
		{
			ret = Subject.doAs(subject, privilegedAction);
		}
		catch (Throwable ex)
		{
			if (tc.isDebugEnabled())
			{
				Tr.debug(tc,
						"WSSubject.doAs(Subject, PrivilegedAction) Exception caught");
				ex.printStackTrace();
			}
			FFDCFilter.processException(ex, "com.ibm.websphere.security.auth.WSSubject.getSecurityCurrent", "105");
			throw new UndeclaredThrowableException(ex);
		}
		finally
		{
			// ensure that the invocation credential is popped
			if (pushed)
			{
				try
				{
					// This runs only when a credential was pushed, so a thread's credential is
					// left alone when nothing was. An exception thrown here replaces any
					// exception already leaving the try block.
					popInvocationCredential(oldCreds);
				}
				catch (Throwable ex)
				{
					if (tc.isDebugEnabled())
					{
						Tr.debug(tc,
								"WSSubject.doAs(Subject, PrivilegedAction) pop Exception caught");
						ex.printStackTrace();
					}
					throw new UndeclaredThrowableException(ex);
				}
			}
		}
		return ret;
	}

	/**
	  * Invokes <code>Subject.doAs</code> with the Credentials found in the
	  * JAAS Subject set as the invocation credential of the ORB SecurityCurrent
	  * while the action runs. Afterwards the previous invocation credential is restored.
	  * <P>If the Subject holds no org.omg.SecurityLevel2.Credentials object,
	  * no credential is pushed before the action runs.</P>
	  *
	  * @param   subject The caller Subject.
	  *              This Subject may be <code>null</code>.
	  * @param   privilegedAction The PrivilegedExceptionAction to perform.
	  * @return  The returned Object value from
	  *              <code>PrivilegedExceptionAction.run()</code>.
	  * @throws  java.security.PrivilegedActionException declared for compatibility;
	  *              exceptions of the action are wrapped as described below.
	  * @throws  UndeclaredThrowableException if the action throws, or if the
	  *              invocation credential cannot be switched.
	  * @throws  java.lang.NullPointerException if the action is <code>null</code>.
	  * @throws  java.lang.SecurityException if a security manager exists and the caller
	  *              does not have permission to perform this operation.
	  */
	public static Object doAs(javax.security.auth.Subject subject,
			java.security.PrivilegedExceptionAction privilegedAction)
			throws java.security.PrivilegedActionException
	{
		if (tc.isEntryEnabled())
		{
			Tr.entry(tc, "doAs(Subject, PrivilegedAction)");
		}

		// Check for security manager
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null)
			securityManager.checkPermission(new javax.security.auth.AuthPermission(
					"doAs"));

		// Check for parameter(s)
		if (privilegedAction == null)
		{
			throw new NullPointerException("invalid null action provided");
		}

		// Temporarily push the ORB Current
		Credentials oldCreds = null;
		boolean pushed = false;

		if (subject != null)
		{
			// Same lookup as the PrivilegedAction overload: public set first, then private, first
			// element used.
			Set privCreds = subject.getPublicCredentials(Credentials.class);
			if (privCreds == null || privCreds.isEmpty())
				privCreds = subject.getPrivateCredentials(Credentials.class);
			if (privCreds != null && !privCreds.isEmpty())
			{
				Credentials creds = (Credentials) privCreds.toArray()[0];

				try
				{
					oldCreds = pushInvocationCredential(creds);
					pushed = true;
				}
				catch (Throwable ex)
				{
					if (tc.isDebugEnabled())
					{
						Tr.debug(tc,
								"WSSubject.doAs(Subject, PrivilegedAction) push Exception caught");
						ex.printStackTrace();
					}
					throw new UndeclaredThrowableException(ex);
				}
			}
		}

		Object ret = null;
		try
		{
			// Subject.doAs wraps a checked exception from the action in a
			// PrivilegedActionException, and that is wrapped again here. The checked exception is
			// then getUndeclaredThrowable().getCause().
			ret = Subject.doAs(subject, privilegedAction);
		}
		catch (Throwable ex)
		{
			if (tc.isDebugEnabled())
			{
				Tr.debug(tc,
						"WSSubject.doAs(Subject, PrivilegedAction) Exception caught");
				ex.printStackTrace();
			}
			FFDCFilter.processException(ex, "com.ibm.websphere.security.auth.WSSubject.getSecurityCurrent", "105");
			throw new UndeclaredThrowableException(ex);
		}
		finally
		{
			// ensure that the invocation credential is popped
			if (pushed)
			{
				try
				{
					// As in the PrivilegedAction overload, this runs only after a push, and an
					// exception here replaces one from the action.
					popInvocationCredential(oldCreds);
				}
				catch (Throwable ex)
				{
					if (tc.isDebugEnabled())
					{
						Tr.debug(tc,
								"WSSubject.doAs(Subject, PrivilegedAction) pop Exception caught");
						ex.printStackTrace();
					}
					throw new UndeclaredThrowableException(ex);
				}
			}
		}
		return ret;
	}

	/**
	  * Invokes <code>Subject.doAsPrivileged</code> with the Credentials found in the
	  * JAAS Subject set as the invocation credential of the ORB SecurityCurrent
	  * while the action runs, restricted by the given AccessControlContext.
	  * Afterwards the previous invocation credential is restored.
	  * <P>If the Subject holds no org.omg.SecurityLevel2.Credentials object,
	  * no credential is pushed before the action runs.</P>
	  *
	  * @param   subject The caller Subject.
	  *              This Subject may be <code>null</code>.
	  * @param   privilegedAction The PrivilegedAction to perform.
	  * @param   acc The AccessControlContext to use.
	  * @return  The returned Object value from
	  *              <code>PrivilegedAction.run()</code>.
	  * @throws  UndeclaredThrowableException if the action throws, or if the
	  *              invocation credential cannot be switched.
	  * @throws  java.lang.NullPointerException if the action is <code>null</code>.
	  * @throws  java.lang.SecurityException if a security manager exists and the caller
	  *              does not have permission to perform this operation.
	  */
	public static Object doAsPrivileged(javax.security.auth.Subject subject,
			java.security.PrivilegedAction privilegedAction,
			java.security.AccessControlContext acc)
	{
		if (tc.isEntryEnabled())
		{
			Tr.entry(tc, "doAsPrivileged(Subject, PrivilegedAction, AccessControlContext)");
		}

		// Check for security manager
		SecurityManager securityManager = System.getSecurityManager();
		// The permission name here is "doAsPrivileged", not "doAs". A grant for one does not cover
		// the other.
		if (securityManager != null)
			securityManager.checkPermission(new javax.security.auth.AuthPermission(
					"doAsPrivileged"));

		// Check for parameter(s)
		if (privilegedAction == null)
		{
			throw new NullPointerException("invalid null action provided");
		}

		// Temporarily push the ORB Current
		Credentials oldCreds = null;
		boolean pushed = false;

		if (subject != null)
		{
			// Same lookup as in doAs: public set first, then private, first element used.
			Set privCreds = subject.getPublicCredentials(Credentials.class);
			if (privCreds == null || privCreds.isEmpty())
				privCreds = subject.getPrivateCredentials(Credentials.class);
			if (privCreds != null && !privCreds.isEmpty())
			{
				Credentials creds = (Credentials) privCreds.toArray()[0];

				try
				{
					oldCreds = pushInvocationCredential(creds);
					pushed = true;
				}
				catch (Throwable ex)
				{
					if (tc.isDebugEnabled())
					{
						Tr.debug(tc,
								"WSSubject.doAsPrivileged(Subject, PrivilegedAction, AccessControlContext) push Exception caught");
						ex.printStackTrace();
					}
					throw new UndeclaredThrowableException(ex);
				}
			}
		}

		Object ret = null;
		try
		{
			// Subject.doAsPrivileged treats a null acc as a new context with no protection
			// domains. The action then runs without the caller's stack permissions.
			ret = Subject.doAsPrivileged(subject, privilegedAction, acc);
		}
		catch (Throwable ex)
		{
			if (tc.isDebugEnabled())
			{
				Tr.debug(tc,
						"WSSubject.doAsPrivileged(Subject, PrivilegedAction, AccessControlContext) Exception caught");
				ex.printStackTrace();
			}
			FFDCFilter.processException(ex, "com.ibm.websphere.security.auth.WSSubject.getSecurityCurrent", "105");
			throw new UndeclaredThrowableException(ex);
		}
		finally
		{
			// ensure that the invocation credential is popped
			if (pushed)
			{
				try
				{
					// As in doAs, this runs only after a push, and an exception here replaces one
					// from the action.
					popInvocationCredential(oldCreds);
				}
				catch (Throwable ex)
				{
					if (tc.isDebugEnabled())
					{
						Tr.debug(tc,
								"WSSubject.doAsPrivileged(Subject, PrivilegedAction, AccessControlContext) pop Exception caught");
						ex.printStackTrace();
					}
					throw new UndeclaredThrowableException(ex);
				}

			}
		}

		return ret;

	}

	/**
	  * Invokes <code>Subject.doAsPrivileged</code> with the Credentials found in the
	  * JAAS Subject set as the invocation credential of the ORB SecurityCurrent
	  * while the action runs, restricted by the given AccessControlContext.
	  * Afterwards the previous invocation credential is restored.
	  * <P>If the Subject holds no org.omg.SecurityLevel2.Credentials object,
	  * no credential is pushed before the action runs.</P>
	  *
	  * @param subject The caller Subject.
	  *              This Subject may be <code>null</code>.
	  * @param privilegedExceptionAction The PrivilegedExceptionAction to perform.
	  * @param acc The AccessControlContext to use.
	  * @return The returned Object value from
	  *              <code>PrivilegedExceptionAction.run()</code>.
	  * @throws  java.security.PrivilegedActionException declared for compatibility;
	  *              exceptions of the action are wrapped as described below.
	  * @throws  UndeclaredThrowableException if the action throws, or if the
	  *              invocation credential cannot be switched.
	  * @throws  java.lang.NullPointerException if the
	  *              privilegedExceptionAction is <code>null</code>.
	  * @throws  java.lang.SecurityException if a security manager exists and the caller
	  *              does not have permission to perform this operation.
	  */
	public static Object doAsPrivileged(javax.security.auth.Subject subject,
			java.security.PrivilegedExceptionAction privilegedExceptionAction,
			java.security.AccessControlContext acc)
			throws java.security.PrivilegedActionException
	{
		if (tc.isEntryEnabled())
		{
			Tr.entry(tc, "doAsPrivileged(Subject, PrivilegedAction, AccessControlContext)");
		}

		// Check for security manager
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null)
			securityManager.checkPermission(new javax.security.auth.AuthPermission(
					"doAsPrivileged"));

		// Check for parameter(s)
		if (privilegedExceptionAction == null)
		{
			throw new NullPointerException("invalid null action provided");
		}

		// Temporarily push the ORB Current
		Credentials oldCreds = null;
		boolean pushed = false;

		if (subject != null)
		{
			// Same lookup as in doAs: public set first, then private, first element used.
			Set privCreds = subject.getPublicCredentials(Credentials.class);
			if (privCreds == null || privCreds.isEmpty())
				privCreds = subject.getPrivateCredentials(Credentials.class);
			if (privCreds != null && !privCreds.isEmpty())
			{
				Credentials creds = (Credentials) privCreds.toArray()[0];

				try
				{
					oldCreds = pushInvocationCredential(creds);
					pushed = true;
				}
				catch (Throwable ex)
				{
					if (tc.isDebugEnabled())
					{
						Tr.debug(tc,
								"WSSubject.doAsPrivileged(Subject, PrivilegedAction, AccessControlContext) push Exception caught");
						ex.printStackTrace();
					}
					throw new UndeclaredThrowableException(ex);
				}

			}
		}

		Object ret = null;
		try
		{
			// As in the PrivilegedExceptionAction doAs, a checked exception ends up inside a
			// PrivilegedActionException inside the UndeclaredThrowableException. A null acc means
			// an empty context.
			ret = Subject.doAsPrivileged(subject, privilegedExceptionAction, acc);
		}
		catch (Throwable ex)
		{
			if (tc.isDebugEnabled())
			{
				Tr.debug(tc,
						"WSSubject.doAsPrivileged(Subject, PrivilegedAction, AccessControlContext) Exception caught");
				ex.printStackTrace();
			}
			FFDCFilter.processException(ex, "com.ibm.websphere.security.auth.WSSubject.getSecurityCurrent", "105");
			throw new UndeclaredThrowableException(ex);
		}
		finally
		{
			// ensure that the invocation credential is popped
			if (pushed)
			{
				try
				{
					// As in doAs, this runs only after a push, and an exception here replaces one
					// from the action.
					popInvocationCredential(oldCreds);
				}
				catch (Throwable ex)
				{
					if (tc.isDebugEnabled())
					{
						Tr.debug(tc,
								"WSSubject.doAsPrivileged(Subject, PrivilegedAction, AccessControlContext) pop Exception caught");
						ex.printStackTrace();
					}
					throw new UndeclaredThrowableException(ex);
				}

			}
		}

		return ret;

	}

	/**
     * Returns the Principal name of the caller for the current thread.
     * <p>A non-empty name is returned in its unqualified form.</p>
     *
     * @return The Principal name of the caller, as unqualified security name
     *            when it is neither <code>null</code> nor empty.
     */
    public static String getCallerPrincipal()
    {
        String principal = null;
        principal = com.ibm.ws.security.common.util.CORBASecurityUtil.getCallerPrincipal();

        // Null and empty names are returned unchanged; only a non-empty name is unqualified.
        if (principal != null && principal.length() != 0) {
            principal = com.ibm.ws.security.common.util.CORBASecurityUtil.unqualifySecurityName (principal);
        }

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Caller principal: " + principal);
        }

        return principal;
    }

	// This method is to retrieve the ORB SecurityCurrent
	private static com.ibm.IExtendedSecurity.Current getSecurityCurrent()
			throws java.lang.IllegalStateException
	{
		if (tc.isEntryEnabled())
		{
			Tr.entry(tc, "getSecurityCurrent()");
		}

		org.omg.CORBA.Object securityCurrent = null;
		com.ibm.IExtendedSecurity.Current current = null;

		try
		{
			com.ibm.CORBA.iiop.ORB orb = com.ibm.ws.security.common.util.CORBAUtil.getORB();
			if (orb != null)
			{
				// Get CurrentOperations object ref from ORB
				securityCurrent = orb.resolve_initial_references("SecurityCurrent");
				current = (com.ibm.IExtendedSecurity.Current) securityCurrent;
			}
			else
			{
				Tr.error(tc, "security.jaas.getORBInstanceReturnsNull");
				throw new IllegalStateException(
						"SecurityCurrent: com.ibm.ejs.oa.EJSORB.getORBInstance() "
								+ "returns null");
			}
		}
		catch (Exception ex)
		{
			// This catch also takes the IllegalStateException thrown for a null ORB and a
			// ClassCastException from the cast. Callers therefore always see the generic message;
			// the specific cause goes only to FFDC and the error log.
			FFDCFilter.processException(ex, "com.ibm.websphere.security.auth.WSSubject.getSecurityCurrent", "531");
			Tr.error(tc, "security.jaas.getCurrentException", new Object[] { ex });
			throw new IllegalStateException("Error getting SecurityCurrent from the ORB");
		}

		if (tc.isEntryEnabled())
		{
			Tr.exit(tc, "getSecurityCurrent()");
		}

		return current;
	}

	// This method is to switch the Current
	// by pushing and popping the ORB Current
	private static org.omg.SecurityLevel2.Credentials pushInvocationCredential(
			org.omg.SecurityLevel2.Credentials newCreds)
			throws org.omg.Security.InvalidCredentialType, org.omg.SecurityLevel2.InvalidCredential
	{
		if (tc.isDebugEnabled())
		{
			Tr.debug(tc, "WSSubject.pushInvocationCredential: " + newCreds);
		}

		Credentials oldCreds = null;
		// The get must come before the set so the previous credential can be handed back. Each
		// getSecurityCurrent call resolves the Current from the ORB again.
		oldCreds = getSecurityCurrent().get_credentials(org.omg.Security.CredentialType.SecInvocationCredentials);
		getSecurityCurrent().set_credentials(org.omg.Security.CredentialType.SecInvocationCredentials,
				newCreds);
		return oldCreds;
	}

	private static void popInvocationCredential(
			org.omg.SecurityLevel2.Credentials oldCreds)
			throws org.omg.Security.InvalidCredentialType, org.omg.SecurityLevel2.InvalidCredential
	{
		if (tc.isDebugEnabled())
		{
			Tr.debug(tc, "WSSubject.popInvocationCredential: " + oldCreds);
		}

		// This restores exactly the value push returned. There is no stack here: nested doAs calls
		// unwind correctly only because each call keeps its own oldCreds in its own frame.
		getSecurityCurrent().set_credentials(org.omg.Security.CredentialType.SecInvocationCredentials,
				oldCreds);
	}
}
