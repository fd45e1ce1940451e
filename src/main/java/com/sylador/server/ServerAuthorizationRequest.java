package com.sylador.server;

import com.sylador.extensions.authorization.SylaDorPublishRequest;

/**
 * A request the none and basic handlers decide in place: their decision is set on its publish
 * authorization.
 */
public interface ServerAuthorizationRequest {

    SylaDorPublishRequest getPublishAuthorization();
}
