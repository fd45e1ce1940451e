package com.sylador.extensions.authorization.impl;

public interface AuthorizationHandler {

	/**
	 * Returns the kind of handler that took the request. CUSTOM means the decision is made later,
	 * on a worker thread.
	 */
	AuthorizationHandler$AuthorizationType offer(AuthorizationRequest entitlementRequest);

	void init();

	void dispose();

	AuthorizationHandler$AuthorizationType getAuthorizationType();
}
