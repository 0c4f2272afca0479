/*
 * Adapts a remote security server, found by naming lookup, to the SecurityServer interface.
 * Construction looks the server up once. Each authentication, validation or mapping call first
 * retries that lookup when security is enabled but no server reference is held, then forwards to
 * the remote object. How the initial context is built depends on the CurrentImpl and
 * SecurityConfiguration, which are fetched lazily from VaultImpl into static fields shared by
 * every instance. Remote and unexpected failures are logged through FFDC and rethrown as CORBA
 * INTERNAL, while the checked exceptions a method declares pass through unchanged.
 */
package com.ibm.WebSphereSecurityImpl;

import com.ibm.ISecurityLocalObjectBaseL13Impl.CurrentImpl;
import com.ibm.ISecurityLocalObjectBaseL13Impl.VaultImpl;
import com.ibm.ISecurityUtilityImpl.SecurityConfiguration;
import com.ibm.ISecurityUtilityImpl.SecurityServer;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.security.auth.AuthenticationFailedException;
import com.ibm.websphere.security.auth.AuthenticationNotSupportedException;
import com.ibm.websphere.security.auth.InvalidTokenException;
import com.ibm.websphere.security.auth.TokenExpiredException;
import com.ibm.websphere.security.auth.UnsupportedRealmException;
import com.ibm.websphere.security.auth.ValidationFailedException;
import com.ibm.websphere.security.auth.ValidationNotSupportedException;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.auth.BasicAuthData;
import com.ibm.ws.security.cred.TokenCredential;
import com.ibm.ws.security.cred.TrustedCredential;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.INTERNAL;

public class SecurityServerImpl implements SecurityServer{

    /**
     * Trace component for entry, exit, debug and error output; the error keys passed to Tr.error
     * below are resolved in the resource bundle registered here.
     */
    private static final TraceComponent tc = Tr.register(SecurityServerImpl.class, null, "com.ibm.ejs.resources.security");
    /**
     * Remote server reference. It stays null until a lookup succeeds, and it is reset to null
     * whenever the retry step in a public method throws, so a later call can try again while
     * security is enabled.
     */
    private com.ibm.ws.security.server.SecurityServer securityServer = null;

	
  // Cache Current and SecurityConfiguration at the static level so that we can avoid multiple gets.
	private static CurrentImpl		current		= null;
	/**
	 * Both caches are filled only once VaultImpl has an instance; until then their getters return
	 * null and check again on every call.
	 */
	private static SecurityConfiguration	secConfig	= null;


    /**
     * Naming and lookup failures are logged inside getSecurityServer, so construction can succeed
     * with securityServer still null. Only non-naming exceptions raised while choosing the context
     * escape this constructor.
     */
    public SecurityServerImpl() throws Exception {
        getSecurityServer();
    }
    
    /**
     * Chooses an initial context, then looks up "SecurityServer" and narrows it to the remote
     * interface. A server process uses the default context. A client builds a corbaloc:iiop URL
     * from the configured host and port, falls back to the first host and port held by current,
     * and uses the default context when either value is still empty. With no Current, the default
     * context is used directly.
     */
    public void getSecurityServer() throws Exception {
    	if (tc.isEntryEnabled())
    	{
    		Tr.entry(tc, "Wrapper:getSecurityServer");
    	}
        // Remains null when InitialContext creation throws NamingException.
        Context context = null;
    
        try {
        CurrentImpl curr = getCurrent();

		if ( curr != null ) {
			// In a server process the default InitialContext is used with no provider URL set.
			if ( getSecurityConfiguration().processIsServer() ) {
		    	if (tc.isDebugEnabled()) {
		    		Tr.debug(tc, "This is a server process, getting default InitialContext for SecurityServer lookup.");
		    	}
		    	context = new InitialContext();
	    	} else {
            		// Get the host and port from the security configuration

			String host = getSecurityConfiguration().getSecurityServerHost();
            		String port = getSecurityConfiguration().getSecurityServerPort();
			// An empty value in either field discards both and takes the pair from current. For
			// example, host "" with port "9100" configured still ends up using current's first
			// host and port.
			if ( host.equals("") || port.equals("") ) {
				// No host and/or port so let's default to the first host and port from current
                		host = curr.getFirstHost();
                		// Current's first host and port may themselves be empty, which sends
                		// control to the default-context branch below.
                		port = curr.getFirstPort();
            		}

            		// Get the context with a corbaloc/iiop URL
            		if ( !host.equals("") && !port.equals("") ) {
                		Hashtable env = new Hashtable();
                		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.websphere.naming.WsnInitialContextFactory");
                		// For example, host "h1" and port "9100" give the provider URL
                		// corbaloc:iiop:h1:9100, which is read by the WsnInitialContextFactory
                		// named above.
                		env.put(Context.PROVIDER_URL, "corbaloc:iiop:" + host + ":" + port);
		    		if (tc.isDebugEnabled()) {
		    			Tr.debug(tc, "Process is client, getting InitialContext for SecurityServer lookup from first locate host/port: " + host + ":" + port);
		    		}
                		context = new InitialContext(env);
            		} else {
		    		if (tc.isDebugEnabled()) {
		    			Tr.debug(tc, "Process is client, getting InitialContext for SecurityServer lookup using the default bootstrap port of 2809.  If this does not work, set the java.naming.provider.url property.");
		    		}
				// Reached only when both the configured values and current's values leave host or
				// port empty.
				context = new InitialContext();
	    		}
		}
        	} else {
		    if (tc.isDebugEnabled()) {
		    	Tr.debug(tc, "Getting InitialContext for SecurityServer lookup using the default bootstrap port of 2809.  If this does not work, set the java.naming.provider.url property.");
		    }
		    // No Current means no security configuration is consulted at all.
		    context = new InitialContext();
		}
		
        } catch (NamingException ex) {
            // The failure is recorded but not rethrown. The lookup below still runs, and with a
            // null context it fails into the general Exception catch.
            FFDCFilter.processException( ex, "com.ibm.ws.security.server.SecurityServerFactory.getRemoteSecServer", "70" );
	    	if (tc.isDebugEnabled()) {
            	Tr.debug(tc, "Failed to get initial naming context");
	    	}
            // The error key comes from tc's resource bundle, and the exception is passed as the
            // message argument.
            Tr.error(tc, "security.getting.namingctx.error", new Object[] { ex });
        }
		
        try {
            // narrow performs the RMI-IIOP cast of the looked-up stub to the remote interface. On
            // any failure below, securityServer keeps its previous value, which is null on every
            // path that calls this method.
            securityServer = (com.ibm.ws.security.server.SecurityServer)PortableRemoteObject.narrow(context.lookup("SecurityServer"),
                    com.ibm.ws.security.server.SecurityServer.class ); 
        } catch (NameNotFoundException ex) {
            if (tc.isDebugEnabled()) {
            	Tr.debug(tc, "Can not find security server, security is not enabled");
            }
            
            // A missing binding is taken to mean security is off on the server. This is recorded
            // on current, so simple_authenticate later answers true without a server.
            if ( getCurrent() != null )
            	getCurrent().setServerSecurityEnabled( false );
            
        } catch (NamingException ex) {
            FFDCFilter.processException( ex, "com.ibm.ws.security.server.SecurityServerFactory.getRemoteSecServer", "78" );
	    	if (tc.isDebugEnabled()) {
            	Tr.debug(tc, "Failed to lookup security server");
	    	}
            // Logged only; the caller gets no exception, and securityServer stays unset.
            Tr.error(tc, "security.getting.remote.server.error", new Object[] { ex });
        } catch (Exception ex) {
            FFDCFilter.processException( ex, "com.ibm.ws.security.server.SecurityServerFactory.getRemoteSecServer", "82" );
	    	if (tc.isDebugEnabled()) {
            	Tr.debug(tc, "Failed with general exception while getting remote security server");
	    	}
            Tr.error(tc, "security.getting.remote.server.ex", new Object[] { ex });
        }
    	// Exit is traced only on normal completion.
    	if (tc.isEntryEnabled())
		Tr.exit(tc, "Wrapper:getSecurityServer");
    }   
    
    public SecurityServerImpl(Context context)  throws Exception{
        getSecurityServer();
    }
          
    /**
     * Returns the remote server's answer for the supplied basic-auth data. Without a server
     * reference it answers locally: false when current reports server-side security enabled, and
     * true when it reports it disabled or no Current exists. UnsupportedRealmException, which this
     * method does not declare, is converted to INTERNAL like remote and unexpected errors.
     */
    public boolean simple_authenticate (BasicAuthData paramValue)
                                         throws AuthenticationFailedException,
                                                AuthenticationNotSupportedException {
	boolean retVal=false;
       	if (tc.isEntryEnabled())
		  Tr.entry(tc, "Wrapper:simple_authenticate");
    try{
	CurrentImpl curr = getCurrent();
	// Looks the server up again only when security is on and no reference is held. Any exception
	// is swallowed and securityServer is cleared, so the local fallback below applies.
	if ( curr != null && curr.isSecurityEnabled() && this.securityServer == null ) {
	    if (tc.isDebugEnabled())
		Tr.debug(tc,"getting security server again");
	    getSecurityServer();
	}
    }catch(Exception e){
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc,"exception happened when getting security server again");
	}
	this.securityServer=null;
    }
    try {
	    if(this.securityServer == null){
		CurrentImpl curr = getCurrent();
		// Example: the lookup found no binding, so getSecurityServer set server security to
		// disabled. This test fails and retVal becomes true.
		if (curr != null && curr.getServerSecurityEnabled()) {
		    if (tc.isDebugEnabled()) {
			Tr.debug(tc,"simple_authenticate exists with status false. Because, server side security is enabled.");
		    }
		    retVal = false;
		}else{
		    if (tc.isDebugEnabled()) {
			Tr.debug(tc,"simple_authenticate exists with status true. Because, server side security is disabled.");
		    }
		    retVal = true;
		}
	    }else{
		retVal = this.securityServer.simple_authenticate(paramValue);
	    }
	} catch (RemoteException ex) {
            // These FFDC source names and probe ids are the same ones authenticateBasicAuthData
            // uses, so FFDC records do not tell the two methods apart.
            FFDCFilter.processException( ex, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "103", this);
	    	if (tc.isDebugEnabled()) {
            Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex });
	    	}
            // RemoteException is not declared, so the transport failure is rethrown as CORBA
            // INTERNAL carrying only its message.
            throw new INTERNAL(ex.getMessage());
        } catch (AuthenticationFailedException ex1) {
            FFDCFilter.processException( ex1, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "109", this);
	    	if (tc.isDebugEnabled()) {
            Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex1 });
	    	}
            // Declared exceptions are rethrown unchanged after FFDC capture, so callers see the
            // original failure.
            throw ex1;
        } catch (AuthenticationNotSupportedException ex2) {
            FFDCFilter.processException( ex2, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "115", this);
	    	if (tc.isDebugEnabled()) {
            Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex2 });
	    	}
            throw ex2;
        } catch (UnsupportedRealmException ex3) {
            FFDCFilter.processException( ex3, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "121", this);
	    	if (tc.isDebugEnabled()) {
            Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex3 });
	    	}
            throw new INTERNAL(ex3.getMessage());
        } catch (Exception ex4) {
            FFDCFilter.processException( ex4, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "127", this);
	    	if (tc.isDebugEnabled()) {
            Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex4 });
	    	}
            // Catches anything else, including runtime exceptions raised by the remote call.
            throw new INTERNAL(ex4.getMessage());
        } 

    // Not reached on any thrown path, so the trace shows a status only for returned results.
    if (tc.isDebugEnabled()) {
	Tr.debug(tc,"simple_authenticate exists with status " + retVal);
    }
	if (tc.isEntryEnabled())
		Tr.exit(tc, "Wrapper:simple_authenticate");
	return retVal;
    }


    /**
     * Authenticates basic-auth data against the named realm on the remote server and returns the
     * resulting credential. It has no local fallback: with no server reference, the call through
     * secServer fails inside the try and reaches the caller as INTERNAL through the general catch.
     */
    public WSCredential authenticateBasicAuthData (String realm,BasicAuthData basicData)
                                         throws AuthenticationFailedException,
                                                AuthenticationNotSupportedException,
                                                UnsupportedRealmException {
    	if (tc.isEntryEnabled())
		  Tr.entry(tc, "Wrapper:authenticateBasicAuthData");
    try{
	CurrentImpl curr = getCurrent();
	// Same conditional re-lookup as simple_authenticate; a failure leaves securityServer null.
	if ( curr != null && curr.isSecurityEnabled() && this.securityServer == null ) {
	    if (tc.isDebugEnabled())
		Tr.debug(tc, "getting security server again");
	    getSecurityServer();
	}
    }catch(Exception e){
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "exception happened when getting security server again");
	}
	this.securityServer = null;
    }
    WSCredential retVal = null;
    // now do the actual logic
    com.ibm.ws.security.server.SecurityServer secServer = this.securityServer;
    try {
           retVal =  secServer.authenticate(realm,basicData);
    } catch (RemoteException ex) {
    	FFDCFilter.processException( ex, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "103", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex });
	}
	throw new INTERNAL(ex.getMessage());
    } catch (AuthenticationFailedException ex1) {
	FFDCFilter.processException( ex1, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "109", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex1 });
	}
	throw ex1;
    } catch (AuthenticationNotSupportedException ex2) {
	FFDCFilter.processException( ex2, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "115", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex2 });
	}
	throw ex2;
    }  catch (UnsupportedRealmException ex3) {
	FFDCFilter.processException( ex3, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "121", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex3 });
	}
	// Unlike in simple_authenticate, UnsupportedRealmException is declared here and passes through
	// unchanged.
	throw ex3;
    }  catch (Exception ex4) {
	FFDCFilter.processException( ex4, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthData", "127", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex4 });
	}
	throw new INTERNAL(ex4.getMessage());
    } 
	if (tc.isEntryEnabled())
		Tr.exit(tc, "Wrapper:authenticateBasicAuthData");
    return retVal;
    }

    /**
     * Sends the raw token bytes to the remote server's SSO-token authentication, with null as the
     * first argument, and returns the credential it produces. The retry step and exception mapping
     * follow authenticateBasicAuthData, and InvalidTokenException also passes through unchanged.
     */
    public WSCredential authenticateBasicAuthToken (byte[] tokenBytes)
                                         throws AuthenticationFailedException,
                                                AuthenticationNotSupportedException,
                                                UnsupportedRealmException,
                                                InvalidTokenException {
    	if (tc.isEntryEnabled())
		  Tr.entry(tc, "Wrapper:authenticateBasicAuthToken");
    try{
	CurrentImpl curr = getCurrent();
	if ( curr != null && curr.isSecurityEnabled() && this.securityServer == null ) {
	    if (tc.isDebugEnabled())
		Tr.debug(tc, "getting security server again");
	    getSecurityServer();
	}
    }catch(Exception e){
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "exception happened when getting security server again");
	}
	this.securityServer = null;
    }
    // now do the actual logic
    WSCredential retVal = null;
    com.ibm.ws.security.server.SecurityServer secServer = this.securityServer;
    try{
     retVal =  secServer.authenticateSSOToken(null, tokenBytes);
    } catch (RemoteException ex) {
   	FFDCFilter.processException( ex, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthToken", "167", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex });
	}
	throw new INTERNAL(ex.getMessage());
    } catch (AuthenticationFailedException ex1) {
	FFDCFilter.processException( ex1, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthToken", "173", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex1 });
	}
	throw ex1;
    } catch (AuthenticationNotSupportedException ex2) {
	FFDCFilter.processException( ex2, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthToken", "179", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex2 });
	}
	throw ex2;
    } catch (UnsupportedRealmException ex3) {
	FFDCFilter.processException( ex3, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthToken", "185", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex3 });
	}
	throw ex3;
    }  catch (InvalidTokenException ex4) {
	FFDCFilter.processException( ex4, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthToken", "191", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex4 });
	}
	throw ex4;
    }  catch (Exception ex5) {
	FFDCFilter.processException( ex5, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.authenticateBasicAuthToken", "197", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex5 });
	}
	throw new INTERNAL(ex5.getMessage());
    }
	if (tc.isEntryEnabled())
		Tr.exit(tc, "Wrapper:authenticateBasicAuthToken");
       return retVal;
    }

    /**
     * Wraps the token bytes in a TokenCredential and asks the remote server to validate it for the
     * given realm, returning the resulting credential. All five declared token and validation
     * exceptions pass through; remote and any other failures become INTERNAL.
     */
    public WSCredential validateCredentialToken (String realm,byte[] tokenBytes)
                                         throws InvalidTokenException,
                                                TokenExpiredException,
                                                ValidationFailedException,
                                                ValidationNotSupportedException,
                                                UnsupportedRealmException {
    	if (tc.isEntryEnabled())
		  Tr.entry(tc, "Wrapper:validateCredentialToken");
    try{
	CurrentImpl curr = getCurrent();
	if ( curr != null && curr.isSecurityEnabled() && this.securityServer == null ) {
	    if (tc.isDebugEnabled())
		Tr.debug(tc, "getting security server again");
	    getSecurityServer();
	}
    }catch(Exception e){
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "exception happened when getting security server again");
	}
	this.securityServer = null;
    }
    // now do the actual logic
    WSCredential retVal = null;
    com.ibm.ws.security.server.SecurityServer secServer = this.securityServer;
    try {
    	retVal = secServer.validate(realm, new TokenCredential(tokenBytes));
    } catch (RemoteException ex) {
    	FFDCFilter.processException( ex, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.validateCredentialToken", "244", this);
	if (tc.isDebugEnabled()) {
    	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex });
	}
	throw new INTERNAL(ex.getMessage());
    } catch (InvalidTokenException ex1) {
	FFDCFilter.processException( ex1, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.validateCredentialToken", "250", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex1 });
	}
	throw ex1;
    } catch (TokenExpiredException ex2) {
	FFDCFilter.processException( ex2, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.validateCredentialToken", "256", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex2 });
	}
	throw ex2;
    } catch (ValidationFailedException ex3) {
	FFDCFilter.processException( ex3, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.validateCredentialToken", "262", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex3 });
	}
	throw ex3;
    } catch (ValidationNotSupportedException ex4) {
	FFDCFilter.processException( ex4, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.validateCredentialToken", "268", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex4 });
	}
	throw ex4;
    } catch (UnsupportedRealmException ex5) {
	FFDCFilter.processException( ex5, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.validateCredentialToken", "274", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex5 });
	}
	throw ex5;
    } catch (Exception ex6) {
	FFDCFilter.processException( ex6, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.validateCredentialToken", "280", this);
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex6 });
	}
	throw new INTERNAL(ex6.getMessage());
    }
	if (tc.isEntryEnabled())
		Tr.exit(tc, "Wrapper:validateCredentialToken");
	return retVal;
    }

    /**
     * Builds a TrustedCredential from the caller name and asks the remote server to map it, with
     * null as the first argument, to a WSCredential. The method declares no checked exceptions, so
     * every failure after the retry step reaches the caller as CORBA INTERNAL.
     */
    public WSCredential mapNameToCredential (String callerName)
            {
    	if (tc.isEntryEnabled())
		  Tr.entry(tc, "Wrapper:mapNameToCredential");
    try{
	CurrentImpl curr = getCurrent();
	if ( curr != null && curr.isSecurityEnabled() && this.securityServer == null ) {
	    if (tc.isDebugEnabled())
		Tr.debug(tc, "getting security server again");
	    getSecurityServer();
	}
    }catch(Exception e){
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "exception happened when getting security server again");
	}
	this.securityServer = null;
    }
    // now do the actual logic
    WSCredential retVal = null;
    com.ibm.ws.security.server.SecurityServer secServer = this.securityServer;
    try {
    	retVal = secServer.mapCredential(null, new TrustedCredential(callerName));
    } catch (RemoteException ex) {
    	FFDCFilter.processException( ex, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.mapNameToCredential", "321", this);
	    if (tc.isDebugEnabled()) {
    	    Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex });
	    }
        throw new INTERNAL(ex.getMessage());
    } catch (Exception ex1) {
        FFDCFilter.processException( ex1, "com.ibm.WebSphereSecurityImpl.SecurityServerImpl.mapNameToCredential", "327", this);
	    if (tc.isDebugEnabled()) {
            Tr.debug(tc, "The following exception occurred in SecurityServerImpl: ", new Object[] { ex1 });
	    }
       throw new INTERNAL(ex1.getMessage());
    }
	if (tc.isEntryEnabled())
		Tr.exit(tc, "Wrapper:mapNameToCredential");
	return retVal;
    }

    /**
     * Returns the static Current, fetching it from the vault on first use. A null result from the
     * vault is not cached either, so each call retries until a non-null value arrives; once set,
     * the value is never replaced.
     */
    private CurrentImpl getCurrent() {
        	
        if ( current == null ) {
            VaultImpl vault = VaultImpl.getInstance();
            if ( vault != null ) {
                // Current stays null and uncached while there is no vault
                current = vault.getCurrent();
            }
        }
        return current;
    }

    /**
     * Uses the same lazy static caching as getCurrent, but the configuration comes from the static
     * VaultImpl.getSecurityConfiguration once any vault instance exists. Before that it returns
     * null.
     */
    private SecurityConfiguration getSecurityConfiguration() {

        if ( secConfig == null && VaultImpl.getInstance() != null ) {
            secConfig = VaultImpl.getSecurityConfiguration();
        }
        return secConfig;

    }
}
