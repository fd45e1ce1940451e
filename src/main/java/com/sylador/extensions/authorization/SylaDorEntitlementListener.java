package com.sylador.extensions.authorization;

import java.util.Map;

/**
 * SylaDorEntitlementListener is the extension interface for entitlement extension. The methods of this interface
 * are called when authorization is required for clients to subscribe for a list of subjects or to publish to a single
 * subject. If you want to provide a custom entitlement mechanism you can implement this interface.
 */
public interface SylaDorEntitlementListener {

    /**
     * Sent by the server to the extension to request entitlement to subscribe for a list of subjects on behalf of
     * a connected client. The callback is responsible to determine which of the subjects the client is allowed to
     * subscribe for and must notify back the server using setAllowed method of SylaDorSubscribeRequest interface.
     * Then the callback must call sendResponse method of the SylaDorSubscribeRequest interface to return
     * the results back to the server.
     *
     * @param request
     *        SylaDorSubscribeRequest
     */
    void onSubscribe(SylaDorSubscribeRequest request);


    /**
     * Sent by the server to the extension to request entitlement to publish to a subject on behalf of
     * a connected client. The callback is responsible to determine if the client is allowed to publish to
     * subject and must notify back the server using setAllowed method of SylaDorPublishRequest interface.
     * Then the callback must call sendResponse method of the SylaDorPublishRequest interface to return
     * the results back to the server.
     *
     * @param request
     *        SylaDorPublishRequest
     */
    void onPublish(SylaDorPublishRequest request);

    /**
     * Credentials information associated to a client.
     */
    public interface ClientCredentials {

        /**
         * Returns the client token received from client.
         *
         * @return String the client token
         */
        String getToken();


        /**
         * Returns the client IP address.
         *
         * @return String the client IP address
         */
        String getClientAddress();


        /**
         * Returns an additional information map which can provide extra information.
         *
         * @return The map containing additional information.
         */
        Map<String, Object> getAdditionalInfo();
    }
}
