/*
 * Adapts a CacheMessage to the CacheEntry listener view by reading sequence, epoch, subject and
 * content from the wrapped message on each call. Additional info is always an empty map.
 */
package com.sylador.extensions.audit.impl;

import com.sylador.extensions.audit.SylaDorCacheListener;
import com.sylador.server.CacheMessage;

import java.util.Collections;
import java.util.Map;

public class CacheEntryImpl implements SylaDorCacheListener.CacheEntry {

    private CacheMessage cacheMessage;

    public CacheEntryImpl(CacheMessage cacheMessage) {
        // Not null-checked. A null message makes every getter except getAdditionalInfo throw
        // NullPointerException.
        this.cacheMessage = cacheMessage;
    }

    @Override
    public int getSeqNo() {
        return cacheMessage.getSeqNo();
    }

    @Override
    public int getEpochNo() {
        return cacheMessage.getEpochNo();
    }

    @Override
    public Map<String, Object> getAdditionalInfo() {
        return Collections.emptyMap();
    }

    @Override
    public String getSubject() {
        return cacheMessage.getSubject();
    }

    @Override
    public byte[] getContent() {
        return cacheMessage.getContent();
    }
}
