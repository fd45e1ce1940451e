/*
 * Common contract for authorization strategies: take requests through offer, run init and dispose
 * around use, and report their kind.
 */
package com.sylador.extensions.authorization.impl;

public interface AuthorizationHandler {

	AuthorizationType offer(AuthorizationRequest entitlementRequest);

	void init();

	void dispose();

	AuthorizationType getAuthorizationType();

	public enum AuthorizationType {
		NONE,
		BASIC,
		CUSTOM
	}
}
