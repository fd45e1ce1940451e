/*
 * Describes one client authorization request: its token, its address, a single topic or a topic
 * list, and which client operation triggered it.
 */
package com.sylador.extensions.authorization.impl;

import java.util.List;

public interface AuthorizationRequest {
	String getToken();
	String getClientAddress();
	String getTopic();
	List<AuthorizationTopic> getTopics();

	AuthorizationType getAuthorizationType();

	public enum AuthorizationType {
		CONNECT,
		DISCONNECT,
		SUBSCRIBE,
		PUBLISH,
		UPDATE_TOKEN
	}
}
