package com.ibm.websphere.security;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.IExtendedSecurityPriv.PrincipalAuthenticator;
import com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl;
import com.ibm.ISecurityLocalObjectBaseL13Impl.CurrentImpl;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.common.util.CORBAUtil;
import com.ibm.ws.security.core.SecurityContext;
import com.ibm.ws.security.util.Base64Coder;
import com.ibm.ws.security.util.StringUtil;

import java.lang.reflect.Method;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.omg.CORBA.StringHolder;
import org.omg.Security.AuthenticationStatus;
import org.omg.Security.CredentialType;
import org.omg.Security.InvalidCredentialType;
import org.omg.Security.OpaqueHolder;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.CredentialsHolder;
import org.omg.SecurityLevel2.InvalidCredential;
import org.omg.SecurityLevel2.LoginFailed;
import org.omg.SecurityLevel2.PrincipalAuthenticatorOperations;

/**
 * The SSOAuthenticator used for logging in for a Web application.
 */
public class SSOAuthenticator {
    String cookieName;
    String cookieDomain;
    String cookiePath;

    boolean isCookieSecure;
    /**
     * Starts true and is cleared by getCookieDomain when no domain is configured or the setting is
     * false.
     */
    boolean setSSODomain = true;

    private CurrentImpl current = null;

    private static Object lockObject = new Object();

    private static final TraceComponent tc = Tr.register(SSOAuthenticator.class);

    /**
     * The default constructor for SSOAuthenticator. During this construction, an initialization is
     * conducted and important information of this SSOAuthenticator is prepared.
     * 
     * @exception IllegalStateException if some initialization fails
     */
    public SSOAuthenticator() throws IllegalStateException {
        // Any failure while reading the configuration or resolving SecurityCurrent leaves the
        // instance unusable, so it becomes an IllegalStateException. The cause is recorded only
        // through FFDC.
        try {
            init();
        } catch (Exception ex) {
            FFDCFilter.processException(ex, "com.ibm.websphere.security.SSOAuthenticator.SSOAuthenticator", "92", this);
            throw new IllegalStateException();
        }
    }

    /**
     * This method invokes the PrincipalAuthenticator to get a credentials and
     * then generates a LtpaToken cookie and add it to the response with the role of login. It
     * allows commit of the response.
     * 
     * @param userName logging in user name
     * @param password password for logging in
     * @param request HttpServletRequest to be logged in
     * @param response HttpServletResponse
     * 
     * @return credentials will be returned, so one can check whether the logging is successful or
     *         not
     * 
     * @exception LoginFailed indicates when logging failed
     */
    public Credentials login(String userName, String password, HttpServletRequest request, HttpServletResponse response) throws LoginFailed {
        return this.login(userName, password, request, response, true);
    }

    /**
     * This method invokes the PrincipalAuthenticator to get a credentials and
     * then generates a LtpaToken cookie and add it to the response with the role of login. It
     * allows commit of the response.
     * 
     * @param userName logging in user name
     * @param password password for logging in
     * @param request HttpServletRequest to be logged in
     * @param response HttpServletResponse
     * 
     * @return credentials will be returned, so one can check whether the logging is successful or
     *         not
     * 
     * @exception LoginFailed indicates when logging failed
     */
    public Credentials login(String userName, String password, HttpServletRequest request, HttpServletResponse response, boolean partnerTrusted) throws LoginFailed {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "login");
        Credentials cred = login(userName, password, partnerTrusted);

        String s = getLTPACookieValue(cred);
        Cookie cookie = new Cookie(cookieName, s);
        if (setSSODomain) {
            cookie.setDomain(cookieDomain);
        } else {
            if (tc.isEntryEnabled())
                Tr.debug(tc, "No domain set for " + cookieName + " cookie");
        }
        cookie.setPath(cookiePath);
        // A max age of -1 makes this a session cookie, kept only until the browser closes.
        cookie.setMaxAge(-1);
        cookie.setSecure(isCookieSecure);
        response.addCookie(cookie);

        if (tc.isEntryEnabled()) {
            Tr.debug(tc, cookie.getName() + ";" + cookie.getDomain());
            Tr.exit(tc, "login");
        }
        return cred;
    }

    /**
     * This method generates a LtpaToken cookie that has a empty value and add it to the response
     * with the role of logout. It allows commit of the response.
     * 
     * @param rqst HttpServletRequest to be logged out
     * @param rspn HttpServletResponse
     */
    public void logout(HttpServletRequest rqst, HttpServletResponse rspn) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "logout");
        //Make an empty LtpaToken cookie and set the age to be 0 to get it deleted.
        Cookie cookie = new Cookie(cookieName, "");
        if (setSSODomain) {
            cookie.setDomain(cookieDomain);
        } else {
            if (tc.isEntryEnabled())
                Tr.debug(tc, "No domain set for " + cookieName + " cookie");
        }
        cookie.setPath(cookiePath);
        cookie.setSecure(isCookieSecure);
        // A max age of 0 asks the browser to delete the cookie. Name, domain, path and secure flag
        // repeat the login settings so the same cookie is matched.
        cookie.setMaxAge(0);
        rspn.addCookie(cookie);
        if (tc.isEntryEnabled()) {
            Tr.debug(tc, cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getValue());
            Tr.exit(tc, "logout");
        }
    }

    /*
     * This method parses the provided request for the WASReqURL cookie and returns the value if
     * found.
     * 
     * @param rqst HttpServletRequest
     * 
     * @param rspn HttpServletResponse
     * 
     * @return url if WASReqURL cookie found
     * 
     * @return null if WASReqURL cookie not found
     */
    public String getRefererURL(HttpServletRequest rqst, HttpServletResponse rspn) {
        // Purpose of method is to identify last URL request prior to SSO cookie appearing.

        if (tc.isEntryEnabled())
            Tr.entry(tc, "getRefererURL");
        String refererURL = null;
        int bmax = 0;
        boolean found = false;

        Cookie[] c = rqst.getCookies();

        if (c != null) {
            // Only the first WASReqURL cookie is used, and any duplicates after it are ignored.
            for (bmax = 0; bmax < c.length; bmax++) {
                // If reqURLKey found, return the value from the cookie
                if ("WASReqURL".equals(c[bmax].getName())) {
                    refererURL = c[bmax].getValue();
                    found = true;
                    break;
                }
            }

            // The cookie is expired as soon as it is read, so the stored URL is handed out once.
            // It uses the same domain, path and secure settings as the SSO cookie.
            if (found) {
                // expire the WASReqURL cookie
                Cookie removeLoc = new Cookie("WASReqURL", "");
                if (setSSODomain) {
                    removeLoc.setDomain(cookieDomain);
                } else {
                    if (tc.isEntryEnabled())
                        Tr.debug(tc, "No domain set for WASReqURL cookie");
                }
                removeLoc.setPath(cookiePath);
                removeLoc.setSecure(isCookieSecure);
                removeLoc.setMaxAge(0);
                rspn.addCookie(removeLoc);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getRefererURL");
        // Null when the request has no cookies or none named WASReqURL.
        return refererURL;
    }

    /**
     * This method returns the current cookie name for SSO
     * 
     * @return the current SSO cookie name
     */
    public String getSSOCookieName() {
        return cookieName;
    }

    /**
     * This method returns the Base64 encoded LTPA Token value in the Credentials.
     * 
     * @param cred Credentials
     * 
     * @return a new instance of String
     */
    public String getLTPACookieValue(Credentials cred) {
        byte[] b = null;
        org.omg.CORBA.StringHolder sh = new StringHolder();
        org.omg.Security.OpaqueHolder oh = new OpaqueHolder();
        if (b == null) {
            try {
                ((CredentialsImpl) cred).get_credential_token(sh, oh);
                b = oh.value;
                // An empty token is turned into null, so an empty array and a failed fetch reach
                // the encoder the same way.
                if (b != null && b.length == 0) {
                    b = null;
                }
            } catch (Exception ignore) {
                if (tc.isEntryEnabled())
                    Tr.debug(tc, ignore.getMessage(), ignore);
                FFDCFilter.processException(ignore, "com.ibm.websphere.security.SSOAuthenticator.getLTPACookieValue",
                                           "292", this);
            }
        }
        // When fetching the token failed, b is still null here and the cookie value is encoded
        // from that.
        return Base64Coder.base64Encode(StringUtil.toString(b));
    }

    /**
     * This method will be called only once when this SSOAuthenticator instance is constructed. The
     * major functionality of this method is to retrieve some important information of this Web
     * container instance which will be used in the methods of this SSOAuthenticator
     * 
     * @exception Exception some initialization problem
     */
    private void init() throws Exception {
        obtainSSOProperties();
        // The properties are read before the ORB lookup, so a configuration failure stops init
        // before SecurityCurrent is resolved.
        current = getSecurityCurrent();
    }

    private CurrentImpl getSecurityCurrent() throws IllegalStateException {
        CurrentImpl current = null;
        try {
            ORB orb = (ORB) CORBAUtil.getORB();

            if (orb == null) {
                throw new IllegalStateException("SecurityCurrent: null");
            }
            // Any failure here, including a ClassCastException on the returned object, is reported
            // as IllegalStateException.
            current = (CurrentImpl) orb.resolve_initial_references("SecurityCurrent");
        } catch (Exception ex) {
            FFDCFilter.processException(ex, "com.ibm.websphere.security.SSOAuthenticator.getSecurityCurrent", "336", this);
            throw new IllegalStateException("Error getting SecurityCurrent from the ORB");
        }
        return current;
    }

    /**
     * Returns null when the lookup fails, because the exception is only recorded through FFDC.
     */
    private static Credentials getOwnedCredentials() {
        Credentials newCred = null;
        try {

            newCred = (Credentials) SecurityContext.getCurrent().get_credentials(CredentialType.SecOwnCredentials);
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.websphere.security.SSOAuthenticator.getOwnedCredentials", "384");
        }
        return newCred;
    }

    private static Credentials beginPrivileged(Credentials creds) throws InvalidCredentialType, InvalidCredential {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "beginPrivileged");
        Credentials oldCreds = null;

        CurrentImpl c = (CurrentImpl) SecurityContext.getCurrent();

        // The previous invocation credentials are returned so endPrivileged can restore them. Each
        // call should be paired with endPrivileged.
        oldCreds = c.get_credentials(CredentialType.SecInvocationCredentials);
        c.set_credentials(CredentialType.SecInvocationCredentials, creds);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "beginPrivileged");
        return oldCreds;
    }

    private static void endPrivileged(Credentials oldCreds) throws InvalidCredentialType, InvalidCredential {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "endPrivileged");

        // Restores whatever beginPrivileged returned, including null.
        SecurityContext.getCurrent().set_credentials(CredentialType.SecInvocationCredentials, oldCreds);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "endPrivileged");
    }

    /**
     * Obtain the SSO related properties
     * 
     * @exception Exception when there is problem
     */
    private void obtainSSOProperties() throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "obtainSSOProperties");

        cookieDomain = getCookieDomain();
        cookieName = "LtpaToken";
        cookiePath = "/";

        if (tc.isEntryEnabled())
            Tr.exit(tc, "obtainSSOProperties");
        return;
    }

    private String getCookieDomain() throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCookieDomain");

        String domain = "";

        try {
            // SecurityConfig is reached by name through reflection, and getConfig is invoked as a
            // static method with a null target.
            Class<?> cls = Class.forName("com.ibm.ws.security.core.SecurityConfig");
            Method mthd = cls.getMethod("getConfig", new Class[0]);
            Method mthd2 = cls.getMethod("getValue", new Class[] { String.class });
            Object[] emptyArgs = new Object[] {};
            Object securityConfig = mthd.invoke(null, emptyArgs);
            domain = (String) mthd2.invoke(securityConfig, new Object[] { "security.ltpa.sso.domain" });
            // A missing domain setting becomes "", so the length checks below never see null.
            if (domain == null) {
                domain = "";
            }
            domain = domain.trim();
            if (domain != null && domain.length() > 0) {
                // Adds the leading dot, e.g. "example.com" becomes ".example.com".
                if (domain.charAt(0) != '.')
                    domain = "." + domain;
            }

            // When the config returns null, isCookieSecure keeps its field default (false) and
            // setSSODomain keeps its default (true).
            Boolean ssl = (Boolean) mthd2.invoke(securityConfig, new Object[] { "security.ltpa.sso.ssl" });

            if (ssl != null) {
                isCookieSecure = ssl.booleanValue();
            }

            Boolean bool = (Boolean) mthd2.invoke(securityConfig, new Object[] { "security.ltpa.setSSODomain" });
            if (bool != null) {
                setSSODomain = bool.booleanValue();
            }
            // An empty domain always clears setSSODomain, overriding security.ltpa.setSSODomain.
            // The cookie methods therefore never call setDomain with "".
            if (domain.length() < 1) {
                setSSODomain = false;
            }
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
            throw c;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw e;
        } catch (IllegalAccessException i) {
            i.printStackTrace();
            throw i;
        }
        if (tc.isEntryEnabled()) {
            Tr.debug(tc, domain);
            Tr.exit(tc, "getCookieDomain");
        }
        return domain;
    }

    private Credentials login(String userName, String password, boolean partnerTrusted) throws LoginFailed {
        PrincipalAuthenticatorOperations ltpaLogin = null;

        int CSIServer = 1;

        // Handle a PrincipalAuthenticator of an unexpected type
        try {
            // SecurityCurrent is resolved again on every login instead of using the current field.
            // A lookup failure therefore surfaces as IllegalStateException, not LoginFailed.
            ltpaLogin = (PrincipalAuthenticator) getSecurityCurrent().principal_authenticator(CSIServer);
        } catch (ClassCastException ignore) {
            FFDCFilter.processException(ignore, "com.ibm.websphere.security.SSOAuthenticator.login", "553", this);
            Tr.debug(tc, ignore.getMessage(), ignore);
            throw new IllegalStateException("wrong type for PrincipalAuthenticator");
        }

        byte[] authData = null;
        if (password != null) {
            // The bytes use the platform default charset. A null password passes null authData to
            // authenticate.
            authData = password.getBytes();
        }
        int authenticationMethod = 0;
        // always use 0 for authentication method.

        CredentialsHolder credHolder = new CredentialsHolder();
        OpaqueHolder arg2Hlder = new OpaqueHolder();
        OpaqueHolder arg3Hlder = new OpaqueHolder();

        AuthenticationStatus status = null;

        try {

            status = ltpaLogin.authenticate(authenticationMethod, userName, authData, null, credHolder, arg2Hlder, arg3Hlder);
            // Any nonzero status counts as a failed login.
            if (status.value() != 0) {
                //the login failed
                throw new LoginFailed();
            }
        } catch (Exception e) {
            // Every exception, including the LoginFailed thrown just above, is replaced by a new
            // LoginFailed. The original cause survives only in FFDC and trace.
            FFDCFilter.processException(e, "com.ibm.websphere.security.SSOAuthenticator.login", "584", this);
            Tr.debug(tc, e.getMessage(), e);
            //the login failed
            throw new LoginFailed();
        }
        // The credentials that authenticate placed in the holder.
        return credHolder.value;
    }

}
