package com.sylador.server;

/**
 * Turns a message payload into the content audit reports; this form returns the content as it is.
 */
public class ContentTransformer {

    private static final ContentTransformer INSTANCE = new ContentTransformer();

    public static ContentTransformer getInstance() {
        return INSTANCE;
    }

    public byte[] transform(byte[] content) {
        return content;
    }
}
