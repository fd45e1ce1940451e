package com.sylador.extensions.audit;

import java.util.List;
import java.util.Map;

/**
 * SylaDorCacheListener is the extension interface for auditing cache events. This server has no
 * cache, so nothing calls it; the entry point hands it out with the other listeners.
 */
public interface SylaDorCacheListener {

    void onAdd(CacheAddEvent event);

    void onClean(CacheCleanEvent event);

    void onHistory(CacheHistoryEvent event);

    void onRecovery(CacheRecoveryEvent event);

    /**
     * One cached message.
     */
    interface CacheEntry {

        String getSubject();

        byte[] getContent();

        int getSeqNo();

        int getEpochNo();

        Map<String, Object> getAdditionalInfo();
    }

    /**
     * A message was added to the cache of a subject.
     */
    interface CacheAddEvent extends Event {

        String getSubject();

        int getSeqNo();

        int getEpochNo();

        Map<String, Object> getAdditionalInfo();
    }

    /**
     * The cache of a subject was cleaned.
     */
    interface CacheCleanEvent extends Event {

        String getSubject();

        int getSeqNo();

        int getEpochNo();

        Map<String, Object> getAdditionalInfo();
    }

    /**
     * A client asked for the history of a subject.
     */
    interface CacheHistoryEvent extends Event {

        String getSubject();

        int getHistoryNo();

        String getRemoteAddress();

        List<CacheEntry> getMessages();

        Map<String, Object> getAdditionalInfo();
    }

    /**
     * A client asked to recover the messages of a subject from a seq and epoch on.
     */
    interface CacheRecoveryEvent extends Event {

        String getSubject();

        int getSeqNo();

        int getEpochNo();

        String getRemoteAddress();

        List<CacheEntry> getMessages();

        Map<String, Object> getAdditionalInfo();
    }
}
