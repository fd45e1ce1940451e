package com.sylador.extensions.authorization.impl;

import java.util.List;

/**
 * Handlers cast requests to ServerAuthorizationRequest or to the Event types, so implementations
 * must also be those types.
 */
public interface AuthorizationRequest {
	String getToken();
	String getClientAddress();
	String getTopic();
	List<AuthorizationTopic> getTopics();

	AuthorizationRequest$AuthorizationType getAuthorizationType();
}
