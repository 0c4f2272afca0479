package com.ibm.ws.security.common.auth;

import com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsPackage.CredentialsNotSet;
import com.ibm.ISecurityUtilityImpl.CredentialsHelper;
import com.ibm.ISecurityUtilityImpl.RealmSecurityName;
import com.ibm.ISecurityUtilityImpl.StringBytesConversion;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.security.auth.CredentialDestroyedException;
import com.ibm.websphere.security.cred.WSCredential;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Set;

import javax.security.auth.AuthPermission;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.RefreshFailedException;
import javax.security.auth.login.CredentialExpiredException;

import org.omg.CORBA.IntHolder;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.CredentialsOperations;
import org.omg.SecurityLevel2.InvalidCredential;

/**
 * Implementation of 
 * com.ibm.websphere.security.cred.WSCredential
 * @ibm-api 
 */

public abstract class WSCredentialImpl implements WSCredential {

  // PRIVATE DATA MEMBERS
  private    boolean		destroyed = false; 
  private    IntHolder	expiry_time_now = new IntHolder(0); 
  
  /**
   * ArrayList of role strings the current RunAs identity is mapped to.
   * @ibm-private-in-use
   */
  ArrayList       roles = new ArrayList();  

  /**
   * CORBA Credential
   * @ibm-private-in-use
   */
  Credentials CORBACred = null;  

  /**
   * Permission required to destroy a CORBA Credential
   * @ibm-private-in-use
   */
  private static final AuthPermission DESTROY_PERMISSION =
    new AuthPermission("destroyCredential");

  /**
   * Permission required to refresh a CORBA Credential
   * @ibm-private-in-use
   */
  static final AuthPermission REFRESH_PERMISSION =
    new AuthPermission("refreshCredential");

  // ============================================================================
  //  Implementation of com.ibm.websphere.security.cred.WSCredential Interface
  // ============================================================================

	  /**
	   * Returns the realm to which the credential belongs. 
	   * 
	   * @return realmName Realm name.
	   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException   if this credential has been destroyed
	   * @exception javax.security.auth.login.CredentialExpiredException            if this credential is expired
	   */
	  public String getRealmName() throws CredentialDestroyedException, CredentialExpiredException {
		  
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getRealmName()");
		  
		  _assert();
		  
		  String securityName = CredentialsHelper.getUserName(
				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl) CORBACred);
		  
		  String realmName = RealmSecurityName.getRealm(securityName);
		  
		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getRealmName() -> " + realmName);

		  return realmName;
	  }

	  /**
	   * Sets the realm to which the credential belongs. 
	   * 
	   * @param realmName
	   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException
	   * @exception javax.security.auth.login.CredentialExpiredException
	   */
	  public void setRealmName(String realmName) throws CredentialDestroyedException, CredentialExpiredException {

		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setRealmName()");

		  _assert();
		  
		  String securityName = CredentialsHelper.getUserName(
				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl) CORBACred);
		  
		  //
		  // Strip off the old realm name from the securiy name and append 
		  // new realm to create security name compatiable with the CORBA
		  // credential.
		  //
		  String inSecurityName = RealmSecurityName.getSecurityName(securityName);
		  // The stored user name has the form "realm/securityName"; for example a stored
		  // "oldRealm/bob" set to realm "newRealm" becomes "newRealm/bob".
		  securityName = realmName + "/" + inSecurityName;

		  CredentialsHelper.setUserName((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl) CORBACred, 
				  securityName);
		  
	      if(tc.isEntryEnabled()) 
              Tr.exit(tc, "setRealmName() -> " + getRealmName());
	  }

	  /**
	   * Returns the security name from the credential, or null if no security name is set. 
	   * @return security name
	   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException
	   * @exception javax.security.auth.login.CredentialExpiredException
	   */
	  public String getSecurityName() throws CredentialDestroyedException, CredentialExpiredException {

		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getSecurityName()");		 
			
		  _assert();

		  String securityName = CredentialsHelper.getUserName(
				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl) CORBACred);
		  
		  String inSecurityName = RealmSecurityName.getSecurityName(securityName);

		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getSecurityName() -> " + inSecurityName);

		  return inSecurityName;
	  }

	  /**
	   * Sets the security name for the credential.  Use of this method will override
	   * any previously set security name.
	   * 
	   * @param name
	   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException
	   * @exception javax.security.auth.login.CredentialExpiredException
	   */
	  public void setSecurityName(String name) throws CredentialDestroyedException, CredentialExpiredException {

		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setSecurityName()");
		  
		  _assert();
		  
		  // Gets the current realm name and puts it back with
		  // the new security name
		  String securityName = CredentialsHelper.getUserName(
				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl) CORBACred);
		  
		  String inRealmName = RealmSecurityName.getRealm(securityName);
		  String inSecurityName = RealmSecurityName.getSecurityName(name);
		  // Keeps the stored realm and replaces only the name part; name is passed through
		  // getSecurityName too, so a caller that hands in "otherRealm/bob" stores
		  // "currentRealm/bob".
		  securityName = inRealmName + "/" + inSecurityName;
		  
		  CredentialsHelper.setUserName(
				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl) CORBACred, securityName);
		  
		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "setSecurityName() -> " + getSecurityName());
	  }

	  /**
	   * Returns password from the credential of type com.ibm.ISecurityLocalObjectBasicAuthImpl.
	   * @return password The password from the credential or null if the credential is not an instance of com.ibm.ISecurityLocalObjectBasicAuthImpl.
	   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException
	   * @exception javax.security.auth.login.CredentialExpiredException
	   */
	  public String getPassword() throws CredentialDestroyedException, CredentialExpiredException {
		  
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getPassword()");
		  
		  _assert();
		  
		  // The exit trace is written before the token is read and masks the value, so the
		  // password never reaches the trace.
		  if (tc.isEntryEnabled())
			  Tr.exit(tc, "getPassword() -> XXXXXXXX");
		  
		  String password = null;
		  
		  if (CORBACred instanceof com.ibm.ISecurityLocalObjectBasicAuthImpl.CredentialsImpl) {
			  
			  org.omg.CORBA.StringHolder token_type = new org.omg.CORBA.StringHolder();
			  org.omg.Security.OpaqueHolder token = new org.omg.Security.OpaqueHolder();
			  
			  try {
				  ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).get_credential_token(token_type, token);
				  
				  // need to convert token to string - token is an array of bytes
				  return StringBytesConversion.getConvertedString(token.value);
			  } catch (CredentialsNotSet e) {
				  // CredentialsNotSet means no or zero-length token 
				  com.ibm.ws.ffdc.FFDCFilter.processException(e,
						  "com.ibm.ws.security.common.auth.WSCredentialImpl.getPassword",
						  "197");
				  return null;
			  }
		  } else {
			  // Not a BasicAuth credential, return null password
			  if (tc.isDebugEnabled())
				  Tr.debug(tc, "Not a BasicAuth cred, returning null.");			  
			  
			  password = null;
		  }
		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getPassword() -> null");

		  return password;
	  }

	  /**
	   * Set the password for credentials of type 
	   * com.ibm.ISecurityLocalObjectBasicAuthImpl.  If the credential is not
	   * BasicAuth credential, then the call to set is ignored (i.e. nop).
	   * The expiration (lifetime) of the password is set to 0 (zero), indicating
	   * no expriation.  Use of this method will override any previously set 
	   * password.
	   * 
	   * @param password The password to set on the credential.
	   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException
	   * @exception javax.security.auth.login.CredentialExpiredException
	   */
	  public void setPassword(String password) throws CredentialDestroyedException, CredentialExpiredException {

		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setPassword()");
		 
		  _assert();
		  
		  if (CORBACred instanceof com.ibm.ISecurityLocalObjectBasicAuthImpl.CredentialsImpl) {
			  // Zero means no expiration, so a password set here never expires on its own.
			  long expiration = 0;  // zero for unlimited expiration

			  // need to convert password to token - token is an array of bytes
			  byte[] token = StringBytesConversion.getConvertedBytes(password);
			  
			  // need to get userId
			  String userName = CredentialsHelper.getUserName(
					  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl) CORBACred);
			  
			  try {
				  ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).set_credential_token(userName, 
						  token, 
						  expiration);
			  } catch (CredentialsNotSet e) {
				  // CredentialsNotSet means can't set password CORBA Credential (for some reason)
				  if (tc.isDebugEnabled())
					  Tr.debug(tc, "Setting password failed.");

				  com.ibm.ws.ffdc.FFDCFilter.processException(e,
						  "com.ibm.ws.security.common.auth.WSCredentialImpl.setPassword",
						  "250");
			  }
			  
			  if(tc.isEntryEnabled())
			      Tr.exit(tc, "setPassword() -> XXXXXXXX");
			  
		  } else {
			  // Not a BasicAuth credential, do nothing.
			  
			  if (tc.isDebugEnabled())
				  Tr.debug(tc, "Not a BasicAuth cred, not setting password.");			  

		      if(tc.isEntryEnabled())
		          Tr.exit(tc, "setPassword() -> failed");

		  }

	  }

	  /**
	   * Get the credential token from a token based or LTPA credential.  Returns null if the credential does not
	   * contain a token.
	   * 
	   * @return token The credential token or null if the credential is not a token based or LTPA credential.
	   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException
	   * @exception javax.security.auth.login.CredentialExpiredException
	   */
	  public byte[] getCredentialToken() throws CredentialDestroyedException, CredentialExpiredException {
		  
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getCredentialToken()");
		  
		  _assert();
		  
		  byte[] cred_token = null;
		  
		  // Token type is checked to filter out basic auth credential types with no token. 
		  if ((CORBACred instanceof com.ibm.ISecurityLocalObjectTokenBaseImpl.CredentialsImpl) 
				  || (CORBACred instanceof com.ibm.ISecurityLocalObjectLTPAImpl.CredentialsImpl)) {
			  org.omg.CORBA.StringHolder token_type = new org.omg.CORBA.StringHolder();
			  org.omg.Security.OpaqueHolder token = new org.omg.Security.OpaqueHolder();
			  
			  if (tc.isEntryEnabled())
				  Tr.exit(tc, "getCredentialToken()");
			  
			  try {
				  ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).get_credential_token(token_type, token);
				  // token.value can still be null when the credential has no token, and the array
				  // is returned without a copy.
				  cred_token = token.value;	// note cred_token is set to null in the case where the credential has no token
			  } catch (CredentialsNotSet e) {
				  // CredentialsNotSet means no or zero-length token 
			
				  com.ibm.ws.ffdc.FFDCFilter.processException(e,
						  "com.ibm.ws.security.common.auth.WSCredentialImpl.getCredentialToken",
						  "313");
			  }
		  } else {
			  // Not a token based credential, return null cred_token
			  if (tc.isDebugEnabled())
				  Tr.debug(tc, "Not a token based credential.");			  
			  
			  cred_token = null;		  
			  
			  if (tc.isEntryEnabled()) {
				  Tr.exit(tc, "getCredentialToken()");
			  }
		  }
		  
		  return cred_token;
	  }

	  /**
	   * Set the token for token based or LTPA credentials
	   * @param token 	 The token (byte array) to set
	   * @param expiration The expiration (life) of the token (msec sinceUTC January 1, 1970).
	   *                   Where 0 indicates no expiration has been specified for the lifetime
	   *                   of the token.
	   *  
	   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException
	   * @exception javax.security.auth.login.CredentialExpiredException
	   */
	  public void setCredentialToken(byte[] token, long expiration) throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setCredentialToken()");
		  
		  _assert();
		  
		  if ((CORBACred instanceof com.ibm.ISecurityLocalObjectTokenBaseImpl.CredentialsImpl) 
				  || (CORBACred instanceof com.ibm.ISecurityLocalObjectLTPAImpl.CredentialsImpl)) {
			  
			  // The caller's array is copied, so later changes to it do not reach the credential;
			  // a null token throws NullPointerException here.
			  byte[] tokenCopy = (byte[]) token.clone();
			  
			  // need to get userId
			  String userName = CredentialsHelper.getUserName(
					  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl) CORBACred);
			  
			  try {
				  ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).set_credential_token(userName, 
						  tokenCopy, 
						  expiration);
			  } catch (CredentialsNotSet e) {
				  // CredentialsNotSet means can't set token on CORBA Credential (for some reason)
				  if (tc.isDebugEnabled())
					  Tr.debug(tc, "Setting token failed.");

				  com.ibm.ws.ffdc.FFDCFilter.processException(e,
						  "com.ibm.ws.security.common.auth.WSCredentialImpl.setCredentialToken",
						  "373");
			  }
				  
		  } else {
			  // Not a token based credential, do nothing.
			  
			  if (tc.isDebugEnabled()) {
				  Tr.debug(tc, "Credential is not a token based credential.");	
			  }
		  }
    
		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "setCredentialToken()");
	  }

	  /**
	   * Get the host name from the credential.  Note that this hostname is not necessarily guaranteed to represent
	   * the active host for the credential.
	   * @return				The host name from the credential or null if the credential did not contain a host name.
	   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException
	   * @exception javax.security.auth.login.CredentialExpiredException 
	   */  
	  public String getHostName() throws CredentialDestroyedException, CredentialExpiredException {

		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getHostName()");
		  
		  _assert();

		  String host = CredentialsHelper.getHostName(
						  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl) CORBACred);
		  
		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getHostName() -> " + host);

		  return host;
	  }

	  /**
	   * Returns the object from the WSCredential holding complex objects added with setObject.  
	   * The content of this is implementation dependent.  The purpose of this
	   * is to provide an optimized way to cache a context so the deserialization
	   * costs do not have to be incurred on every operation.  
	   * 
	   * @return Object
	   */
	  public Object getObject() throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getObject()");
		  _assert();
		  
		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getObject()");
    
		  // The cached object is returned without any copy, so callers share the same instance.
		  return ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).getObject();
	  }

	  /**
	   * Add the object to the WSCredential.  This adds the object allowing the 
	   * operation to succeed if a previous object was added (the previous object
	   * will be replaced).  The content of this is implementation dependent.  
	   * The purpose of this is to provide an optimized way to cache a context
	   * so the deserialization costs do not have to be incurred on every 
	   * operation.  
	   * 
	   * @param Object object
	   * @return void
	   */
	  public void setObject(Object o) throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setObject()");
		  
		  _assert();

		  ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).setObject(o);

	      if(tc.isEntryEnabled())
	          Tr.exit(tc, "setObject()");
	  }

	  /**
	   * Gets the oid string from the credential.
	   * @return String
	   */
	  public String getOID() throws CredentialDestroyedException, CredentialExpiredException {
		  String oidString;	
	    
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getOID()");
	    
		  _assert();

		  oidString = ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).getOID();
	    
		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getOID() -> " + oidString);

		  return oidString;
	  }

	  /**
	   * Sets the oid string on the credential.  
	   * @param oid
	   * @exception CredentialDestroyedException
	   * @exception CredentialExpiredException
	   * @return void
	   */
	  public void setOID(String oid) throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setOID()");
	    
		  _assert();
    
		  ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).setOID(oid);

		  if(tc.isEntryEnabled())
		         Tr.exit(tc, "setOID() -> " + oid);
	  }

	  /**
	   * Returns the forwardable field from the WSCredential
	   * @return boolean
	   */
	  public boolean isForwardable() throws CredentialDestroyedException, CredentialExpiredException {
		  boolean rc = false;
	    
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "isForwardable()");
	    
		  _assert();

		  rc = ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).isForwardable();
	      
		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "isForwardable() -> " + rc);
    
		  return rc;
	  }

	  /**
	   * Sets the forwardable field of the WSCredential.  This will override the
	   * previous setting.
	   * 
	   * @param isForwardable
	   * @return void
	   */
	  public void setForwardable(boolean b) throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setForwardable()");
	    
		  _assert();

		  ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).setForwardable(b);
		  
		  if(tc.isEntryEnabled())
		         Tr.exit(tc, "setForwardable() -> " + b);
	  }

	  /**
	   * Returns the expiration (in milliseconds from UTC January 1, 1970.)  The
	   * method is mainly intended for performing internal code management on the 
	   * credential.
	   */
	  public long getExpiration() throws CredentialDestroyedException, CredentialExpiredException {	
		  long expiration = 0;
	    
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getExpiration()");
	    
		  _assert();
    
		  expiration = ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).getExpiration();

		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getExpiration() -> " + expiration);
    
		  return expiration;
	  }

	  /**
	   * Sets the expiration (in milliseconds from UTC January 1, 1970).  Use of
	   * this method will override any previously set expiration.  The new
	   * expiration is set before the credential is checked, so an expired
	   * credential can be made current again with this call.
	   * @param expiration
	   */
	  public void setExpiration(long expiration) throws CredentialDestroyedException, CredentialExpiredException {
	    
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setExpiration()");
    
		  // A destroyed credential has a null CORBACred, so it is reported before the call below.
		  if (isDestroyed())
			  _assert();

		  ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).setExpiration(expiration);

		  // The new expiration is stored before the check, so an expired credential becomes
		  // current again here.
		  _assert();

		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "setExpiration() -> " + ((com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred).getExpiration());
	  }

	  /**
	   * Gets the primary group id from the credential in the form that it was entered originally (e.g. uniqueGroupId or groupSecurityName)
	   * 
	   * @return java.lang.String
	   */
	  public String getPrimaryGroupId() throws CredentialDestroyedException, CredentialExpiredException {
		  String gid;
	      
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getPrimaryGroupId()");	
	
		  _assert();

		  gid = CredentialsHelper.getPrimaryGroupID(
				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred);
		  
		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getPrimaryGroupId() -> " + gid);

		  return gid;
	  }

	  /**
	   * setPrimaryGroupId
	   * Sets a primary group id for the credential
	   * 
	   * @param primaryGroupId
	   * @exception CredentialDestroyedException
	   * @exception CredentialExpiredException
	   */
	  public void setPrimaryGroupId(String primaryGroupId) throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setPrimaryGroupId()");
		  
		  _assert();
		  
		  CredentialsHelper.setPrimaryGroupID(
				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred,
				  primaryGroupId);

	      if(tc.isEntryEnabled())
	          Tr.exit(tc, "setPrimaryGroupId() -> " + getPrimaryGroupId());
	  }

	  /**
	   * The getRoles call returns a copy of the roles the user is mapped to.
	   * 
	   * There is no security check for this	call
	   */
	  public java.util.List getRoles() throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getRoles()");        
        
		  _assert();

		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getRoles()"); 
		  
		  // A shallow copy is returned, so the caller cannot change this credential's role list by
		  // changing the result.
		  return (java.util.List)roles.clone();
	  }

	  /**
	   * This sets the roles on the credential directly and should be used
	   * with caution, most users will not need this API.  
	   * If the roles are not expected, it is up to the importer of the roles
	   * to take appropriate actions 
	   * 
	   * @param list of roles 
	   */
	  public void setRoles(java.util.List roleList) throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setRoles()");        
        
		  _assert();

		  // Only an ArrayList is accepted, or a ClassCastException is thrown; the list is copied
		  // so later changes by the caller do not affect the roles here.
		  roles = (java.util.ArrayList)((java.util.ArrayList)roleList).clone();

		  if(tc.isEntryEnabled())
		         Tr.exit(tc, "setRoles()");
	  }

	  /**
	   * The getAccessId call returns the accessId associated with the 
	   * obtained credential.
	   */
	  public String getAccessId() throws CredentialDestroyedException, CredentialExpiredException {
		  String accessId = null;;
        
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getAccessId()");        
        
		  _assert();
   
		  accessId = CredentialsHelper.getAccessID((
				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred));

		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "getAccessId() -> " + accessId); 

		  return accessId;
	  }
	  
	  
	  /**
	   * This sets an access id on the credential and should be used
	   * with caution, most users will not need this API.  
	   * If the accessId is not expected, it is up to the importer of the accessId
	   * to take appropriate actions 
	   * 
	   */
	  public void setAccessId(String accessId) throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setAccessId()");        
        
		  _assert();

		  CredentialsHelper.setAccessID((
		  				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred), 
		  				   accessId);

	      if(tc.isEntryEnabled())
	          Tr.exit(tc, "setAccessId() -> " + getAccessId()); 
	  }
	  
	  /**
	   * The getGroupIds call returns secondary group ids
	   * There is no security check for this	call
	   * 
	   * @return java.util.List
	   */
	  public java.util.List getGroupIds() throws CredentialDestroyedException, CredentialExpiredException {
		  java.util.ArrayList gids;
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "getGroupIds()");        
        
		  _assert();

  		  // The list from the helper is returned as is, with no copy made here, unlike getRoles.
  		  gids = CredentialsHelper.getGroupIDs(
				  (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred);

		 if(tc.isEntryEnabled())
		      Tr.exit(tc, "getGroupIds()");

		 return gids;
	  }

	  /**
	   * This sets the secondary group ids on the credential directly and should 
	   * be used with caution, most users will not need this API.  
	   * If the group ids are not expected, it is up to the importer of the gidList
	   * to take appropriate actions
	   *  
	   * @param list of gids 
	   * @exception CredentialDestroyedException
	   * @exception CredentialExpiredException
	   */
	  public void setGroupIds(java.util.List gidList) throws CredentialDestroyedException, CredentialExpiredException {
		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "setGroupIds()");        
     
		 _assert();

		 CredentialsHelper.setGroupIDs(
				 (com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl)CORBACred,
				 (java.util.ArrayList)gidList);

		 if(tc.isEntryEnabled())
		         Tr.exit(tc, "setGroupIds()");
	  }

	  /**
	   * isCurrent
	   * 
	   * If the credential is valid, this returns true, false if not and needs to
	   * be refreshed.
	   * 
	   * @return boolean
	   */
	  public boolean isCurrent() {
		  boolean iscur = false;

		  if(tc.isEntryEnabled())
		      Tr.entry(tc, "isCurrent()");

		  // A destroyed credential has a null CORBACred, so this check must come first to keep the
		  // cast below from failing.
		  if (isDestroyed() == false) {
			  try {
				  // expiry_time_now is a single holder shared by all callers of this instance and
				  // is overwritten by each is_valid call; an InvalidCredential leaves iscur false,
				  // so the credential is then treated as expired.
				  iscur = ((CredentialsOperations)CORBACred).is_valid(expiry_time_now);
			  }
			  catch(InvalidCredential ice) {}
		  }
		  else {
			  if(tc.isDebugEnabled()) {
		          Tr.debug(tc, "Credential destroyed, return false");
		      }
			  iscur = false;
		  }

		  if(tc.isEntryEnabled())
		      Tr.exit(tc, "isCurrent() -> " + iscur);

		  return iscur;
	  }

	  /**
	   * destroy
	   * 
	   * After the credential is destroyed, it can no longer be used.  The 
	   * internal data will be removed.
	   * 
	   * @return void
	   */
	  public void destroy() throws DestroyFailedException {
		  if (tc.isEntryEnabled())
		      Tr.entry(tc, "destroy()");
   
		  SecurityManager smgr = System.getSecurityManager();
		  if (smgr != null) {
			  // Throws SecurityException without changing any state when a security manager is
			  // installed and the caller lacks destroyCredential; with no security manager, any
			  // caller may destroy.
			  smgr.checkPermission(DESTROY_PERMISSION);
		  }
		  // The flag is set before the Subject entry is removed and the CORBA credential cleared,
		  // so any later call through _assert fails with CredentialDestroyedException even if a
		  // later step here throws.
		  destroyed = true;
		  
		  // Runs with this class's own privileges so the caller needs only destroyCredential, not
		  // permission to modify the Subject's private credential set; it must run while CORBACred
		  // is still non-null, since the action skips removal when CORBACred is null.
		  java.security.AccessController.doPrivileged(removeCredential);
	  
		  // Cleared only after the Subject entry is removed; swapping these two steps would leave
		  // the CORBA credential in the Subject's private credentials.
		  CORBACred = null;
		  // Subclass data is released last, after this object can no longer reach the CORBA
		  // credential.
		  _cleanup();

		  if (tc.isEntryEnabled())
		      Tr.exit(tc, "destroy()");
	  }

	  /**
	   * isDestroyed
	   * 
	   * Returns true if the destroy method was called on this credential, else
	   * returns false.
	   * 
	   * @return abstract boolean
	   */
	  public boolean isDestroyed() {
		  if (tc.isEntryEnabled()) {
			  Tr.entry(tc, "isDestroyed()");
			  Tr.exit(tc, "isDestroyed() -> " + destroyed);
		  }
		  
		  return destroyed;
	  }

  // ============================================================================
  //  Methods NOT defined by the com.ibm.websphere.security.cred.WSCredential 
  //   interface
  // ============================================================================

  /**
   * getCORBACred
   * @ibm-private-in-use
   * 
   * For internal use on the client side
   * 
   * @return org.omg.SecurityLevel2.Credentials
   */
  public Credentials getCORBACred() {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "getCORBACred()");
			Tr.exit(tc, "getCORBACred()");
		}
      return CORBACred;
   }
  /**
   * Stores the <code>privCredList</code> in internal data member <code>
   * privCredList</code>
   * @ibm-private-in-use
   *
   */
  public void setPrivateCredentialList(Set privCredList) {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc,"setPrivateCredentialList(privCredList)");
			Tr.exit(tc, "setPrivateCredentialList(privCredList)");
		}
	  
      // The Subject's set is kept by reference, not copied, so add and remove act directly on the
      // Subject.
      this.privCredList = privCredList;
  }
  

  /**
   * The Subject's private credential list the CORBA credential is added to or removed from
   */
  private Set privCredList;

  /**
   * WSCredentialImpl constructor
   * 
   * @ibm-private-in-use
   * @see	org.omg.SecurityLevel2.Credentials
   * @param   CORBACred   A valid, non-null CORBA credential corresponding to the calling subject. 
   * @exception  NullPointerException Thrown if the CORBA Credential is null. 
   */ 
  WSCredentialImpl(Credentials CORBACred) {
		if (tc.isEntryEnabled())
			Tr.entry(tc,"WSCredentialImpl(CORBACred)");		

		// Every other method casts CORBACred directly, so a null credential is refused up front.
		if (CORBACred == null)
			throw new NullPointerException("CORBA Credential is null");
		
		this.CORBACred = CORBACred; 
		
		if (tc.isEntryEnabled())
			Tr.exit(tc,"WSCredentialImpl(CORBACred)");		
	}

  /**
   * _assert
   * @ibm-private-in-use
   * 
   * Checks if the credential is alive and well and throws exceptions
   * needed appropriately
   * @exception com.ibm.websphere.security.auth.CredentialDestroyedException
   * @exception javax.security.auth.login.CredentialExpiredException
   * @return void
   */
  private final void _assert() throws CredentialDestroyedException, CredentialExpiredException {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "_assert()");
		// Check for destroyed
		if (isDestroyed())
		{
			if (tc.isEntryEnabled())
				Tr.exit(tc, "_assert() --> destroyed");
			throw new CredentialDestroyedException("Credential is destroyed, can not be used.");
		}

		// Throw credential expired if the credential is not current.
		if (!isCurrent())
		{
			if (tc.isEntryEnabled())
				Tr.exit(tc, "_assert() --> expired");
			throw new CredentialExpiredException("Credential is expired, please refresh.");
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "_assert() --> normal");
	}

  /**
   * _cleanup
   * @ibm-private-in-use
   * 
   * Cleans up the sub class data as necessary
   * 
   * @return void
   */
  abstract void _cleanup();

  /**
   * refresh
   * 
   * @ibm-private-in-use
   * Refreshes the credential state, adjusting the internals state
   * of the credential to what the current values in the user registry 
   * would map to.
   * 
   * This will recache the sub-classed data.
   * 
   * @return void
   * @exception javax.security.auth.RefreshFailedException
   */
  public abstract void refresh() throws RefreshFailedException;

  /**
   * addCredAction is an action used to add the CORBA credential a private credential 
   * to the caller's Subject private credential list. 
   */

	final PrivilegedAction addCredAction = new PrivilegedAction () {
		// Adds the CORBA credential to the Subject's private credentials once; the contains check
		// prevents duplicates, and nothing is done before setPrivateCredentialList has supplied a
		// set.
		public Object run() {
			if (tc.isEntryEnabled()) {
				Tr.entry(tc, "addCredAction.run()");	
			}
			
			if (privCredList != null && CORBACred != null) {
				if(!privCredList.contains(CORBACred)) {
					privCredList.add(CORBACred);

					if(tc.isDebugEnabled()) {
						Tr.debug(tc, "Added CORBA Credential to Subject's private credential list");
					}
				}
			}

			if (tc.isEntryEnabled()) {
				Tr.exit(tc, "addCredAction.run()");	
			}
			return null;

		}
	};

	/**
	 * removeCredential is an action used to remove a CORBA credential from caller's Subject private
	 * credential list.
	 */

	final PrivilegedAction removeCredential = new PrivilegedAction () {
		// Removal is skipped when no set was supplied or the credential is already cleared, so
		// destroy still completes in those cases.
		public Object run() {
			if (tc.isEntryEnabled()) {
				Tr.entry(tc, "removeCredential.run()");	
			}			
			if (privCredList != null && CORBACred != null) {
				if(privCredList.contains(CORBACred)) {
					privCredList.remove(CORBACred);

					if(tc.isDebugEnabled()) {
						Tr.debug(tc, "Removed CORBA Credential from Subject's private credential list");
					}
				}
			}

			if (tc.isEntryEnabled()) {
				Tr.exit(tc, "removeCredential.run()");	
			}
			return null;

		}
	};

  /**
   * Trace Component for logging and tracing.
   */
  private static final TraceComponent tc = Tr.register(
         com.ibm.ws.security.common.auth.WSCredentialImpl.class);
}
