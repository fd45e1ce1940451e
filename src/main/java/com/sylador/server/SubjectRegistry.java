/*
 * Keeps a subscriber count per subject in a concurrent map, and reports to the statistics monitor
 * only when a subject appears or disappears.
 */
package com.sylador.server;

import com.sylador.server.monitoring.MonitorMessage;
import com.sylador.server.monitoring.StatisticsMonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the subscribers of each subject; a subject is added with its first subscriber and removed with
 * its last.
 */
public class SubjectRegistry {

    private final Map<String, Integer> subscribers = new ConcurrentHashMap<>();
    private final StatisticsMonitor statisticsMonitor;

    public SubjectRegistry(StatisticsMonitor statisticsMonitor) {
        this.statisticsMonitor = statisticsMonitor;
    }

    public void addSubscription(String subject) {
        // merge returns the new count, so a result of 1 means this call created the entry.
        if (subscribers.merge(subject, 1, Integer::sum) == 1) {
            statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.SUBJECT_ADD, 1L));
        }
    }

    public void removeSubscription(String subject) {
        // The one-element array lets the lambda report its decision. A count of 2 becomes 1 and is
        // not reported; a count of 1 removes the entry and is reported; an unknown subject does
        // nothing.
        boolean[] removed = new boolean[1];
        subscribers.computeIfPresent(subject, (s, count) -> {
            removed[0] = count == 1;
            return removed[0] ? null : count - 1;
        });
        if (removed[0]) {
            statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.SUBJECT_REMOVE, 1L));
        }
    }
}
