package com.ibm.websphere.security.auth.callback;

import javax.security.auth.callback.Callback;

/**
 * WSCredTokenCallbackImpl is a Callback for a credential token. The
 * standard-input and GUI callback handlers accept it and pass over it.
 */
public class WSCredTokenCallbackImpl implements Callback
{
}
