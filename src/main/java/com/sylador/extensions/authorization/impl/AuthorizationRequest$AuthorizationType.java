package com.sylador.extensions.authorization.impl;

/**
 * The none and basic handlers act only on PUBLISH and pass every other kind through unchanged.
 */
public enum AuthorizationRequest$AuthorizationType {
        CONNECT,
        DISCONNECT,
        SUBSCRIBE,
        PUBLISH,
        UPDATE_TOKEN
    }
