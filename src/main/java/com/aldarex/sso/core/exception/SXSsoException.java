/*
 * Unchecked SSO exception; each constructor passes its message, cause or both straight to
 * RuntimeException.
 */
package com.aldarex.sso.core.exception;

public class SXSsoException extends RuntimeException {
    private static final long serialVersionUID = 42L;

	public SXSsoException(String msg) {
		super(msg);
	}

	public SXSsoException(String msg,Throwable cause) {
		super(msg, cause);
	}
	public SXSsoException(Throwable cause) {
		super(cause);
	}
}
