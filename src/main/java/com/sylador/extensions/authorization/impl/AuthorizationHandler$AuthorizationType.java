package com.sylador.extensions.authorization.impl;

/**
 * There are only three kinds. The portal handler also reports CUSTOM, because it too decides
 * asynchronously.
 */
public enum AuthorizationHandler$AuthorizationType {
	NONE,
	BASIC,
	CUSTOM
}
