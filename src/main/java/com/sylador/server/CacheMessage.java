package com.sylador.server;

/**
 * A message kept in a subject's cache.
 */
public interface CacheMessage {

    String getSubject();

    byte[] getContent();

    int getSeqNo();

    int getEpochNo();
}
