/*
 * Keeps per-second statistics of the server's monitoring messages and answers averages, standard
 * deviations and maxima over any period. Each update or query first calls rollOver, which closes
 * the seconds elapsed since the last call and writes one sample per second into every type's
 * Series. Each Series feeds the same samples to four Level rings of growing bucket size and to a
 * since-start Aggregate. A query picks the finest ring that covers its period. The arrays, the
 * current second and the series are shared state guarded by the instance lock.
 */
package com.sylador.server.monitoring;

import static com.sylador.server.monitoring.StatisticsMonitor.StatisticsType.*;

import com.sylador.server.Configuration;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Counts the monitoring messages and keeps one sample per second of every statistic: for a rate the
 * number counted in that second, for a gauge its value at the end of that second. The samples are kept
 * one by one for the last hour, then summed up per minute for a day, per hour for 15 days and per day
 * for 15 months.
 */
public class StatisticsMonitor {

    /**
     * Gauges keep their value from one second to the next; every other type is a rate whose count
     * restarts at 0 each second.
     */
    private static final Set<StatisticsType> GAUGES = EnumSet.of(CONNECTED_SESSIONS,
            CONNECTED_SESSIONS_WEB, CONNECTED_SESSIONS_MOBILE, CONNECTED_SESSIONS_DESKTOP, NUMBER_OF_SUBJECTS,
            HISTORY_MEMORY_USED, CONSUMER_RECORDS_READ);

    private static final StatisticsType[] TYPES = StatisticsType.values();

    private final PrometheusMetrics prometheusMetrics;
    private final LongSupplier clock;

    // per type: for a rate the count of the current second, for a gauge its current value
    private final long[] values = new long[TYPES.length];
    // per rate: the count of the last completed second
    private final long[] lastSecond = new long[TYPES.length];
    /**
     * One Series per type, indexed by the type's ordinal like values and lastSecond.
     */
    private final Series[] series = new Series[TYPES.length];
    /**
     * Epoch second whose counts are still being collected in values; every sample written so far
     * is for an earlier second.
     */
    private long currentSecond;

    public StatisticsMonitor(Configuration configuration) {
        this(configuration, System::currentTimeMillis);
    }

    /**
     * The clock is a parameter so that seconds can be stepped by hand; it returns milliseconds,
     * and integer division by 1000 gives the second.
     */
    StatisticsMonitor(Configuration configuration, LongSupplier clock) {
        // Only a "Monitor" list that contains "Prometheus" gets real Prometheus metrics; any other
        // list, empty included, gets the disabled variant.
        if (configuration.getList("Monitor").contains("Prometheus")) {
            prometheusMetrics = new PrometheusMetricsStats();
        } else {
            prometheusMetrics = new PrometheusMetricsDisabled();
        }
        this.clock = clock;
        currentSecond = clock.getAsLong() / 1000;
        for (int i = 0; i < series.length; i++) {
            series[i] = new Series();
        }
    }

    public PrometheusMetrics getPrometheusMetrics() {
        return prometheusMetrics;
    }

    /**
     * The size is read before taking the lock, and the Prometheus update runs after releasing it,
     * so only the local counters are serialized.
     */
    public void update(MonitorMessage message) {
        long size = message.getSize();
        synchronized (this) {
            // Rolling over first makes the message count toward the second it arrives in, not
            // toward a second that has already ended.
            rollOver();
            switch (message.getType()) {
                case SESSION_CONNECTION -> {
                    add(CONNECTED_SESSIONS, size);
                    add(SESSION_CONNECTIONS_PER_SECOND, size);
                    addSessionType(message.getSessionType(), size);
                }
                case SESSION_DISCONNECTION -> {
                    add(CONNECTED_SESSIONS, -size);
                    add(SESSION_DISCONNECTIONS_PER_SECOND, size);
                    addSessionType(message.getSessionType(), -size);
                }
                case IN_PUBLISH_MESSAGE -> add(IN_PUBLISH_MESSAGES_PER_SECOND, size);
                case OUT_PUBLISH_MESSAGE -> add(OUT_PUBLISH_MESSAGES_PER_SECOND, size);
                case IN_BYTES -> add(IN_BYTES_PER_SECOND, size);
                case OUT_BYTES -> add(OUT_BYTES_PER_SECOND, size);
                case CLIENT_IN_PUBLISH_MESSAGE -> add(CLIENT_IN_PUBLISH_MESSAGES_PER_SECOND, size);
                case CONNECT_RATE_RECOVERY_SUCCESS -> add(CONNECT_RATE_RECOVERY_SUCCESS_PER_SECOND, size);
                case CONNECT_RATE_RECOVERY_FAIL -> add(CONNECT_RATE_RECOVERY_FAIL_PER_SECOND, size);
                case CLIENT_PUBLISH_FAILED -> add(CLIENT_PUBLISH_FAILED_PER_SECOND, size);
                case SUBJECT_ADD -> add(NUMBER_OF_SUBJECTS, size);
                case SUBJECT_REMOVE -> add(NUMBER_OF_SUBJECTS, -size);
                // The memory figure is a reported level, so it replaces the gauge instead of being
                // added to it.
                case HISTORY_MEMORY_USED_BYTES -> values[HISTORY_MEMORY_USED.ordinal()] = size;
                case CONSUMER_RECORDS_READ -> {
                    // A consumer record counts both as an incoming publish of this second and
                    // toward the CONSUMER_RECORDS_READ gauge.
                    add(IN_PUBLISH_MESSAGES_PER_SECOND, size);
                    add(CONSUMER_RECORDS_READ, size);
                }
            }
        }
        prometheusMetrics.update(message);
    }

    /**
     * The statistic over the last periodSeconds seconds: 0 gives the current value (for a rate the count
     * of the last completed second), -1 the statistic since the start.
     */
    public synchronized double getStatistics(StatisticsType type, long periodSeconds,
            StatisticsResult result) {
        // Without this roll-over, idle seconds since the last message would not be sampled, and
        // lastSecond would still hold a stale count.
        rollOver();
        int i = type.ordinal();
        if (periodSeconds == 0) {
            return GAUGES.contains(type) ? values[i] : lastSecond[i];
        }
        if (periodSeconds < 0) {
            return series[i].sinceStart.get(result);
        }
        // The window is [currentSecond - periodSeconds, currentSecond), so only completed seconds
        // count. For periodSeconds 60 at second 1000, this covers seconds 940 to 999 from the
        // one-second level.
        return series[i].window(currentSecond - periodSeconds, currentSecond).get(result);
    }

    public String getPrometheusStatistics(long millisSinceLastQuery) {
        return prometheusMetrics.scrape();
    }

    private void add(StatisticsType type, long size) {
        values[type.ordinal()] += size;
    }

    private void addSessionType(MonitorMessage.SessionType sessionType, long size) {
        switch (sessionType) {
            case WEB -> add(CONNECTED_SESSIONS_WEB, size);
            case MOBILE -> add(CONNECTED_SESSIONS_MOBILE, size);
            case DESKTOP -> add(CONNECTED_SESSIONS_DESKTOP, size);
        }
    }

    // samples the seconds completed since the last call: the current one with its values, the idle
    // ones after it with 0 for the rates and the unchanged value for the gauges
    private void rollOver() {
        long now = clock.getAsLong() / 1000;
        if (now <= currentSecond) {
            return;
        }
        for (StatisticsType type : TYPES) {
            int i = type.ordinal();
            boolean gauge = GAUGES.contains(type);
            series[i].add(currentSecond, currentSecond + 1, values[i]);
            if (now > currentSecond + 1) {
                series[i].add(currentSecond + 1, now, gauge ? values[i] : 0);
            }
            if (!gauge) {
                // If exactly one second has passed, the count just sampled becomes the last
                // completed second. After a longer gap, that second was idle.
                lastSecond[i] = now > currentSecond + 1 ? 0 : values[i];
                values[i] = 0;
            }
        }
        currentSecond = now;
    }

    private static final class Series {

        /**
         * Spans: 1 s × 3600 is one hour, 60 s × 1440 is one day, 3600 s × 360 is 15 days, and
         * 86400 s × 450 is 450 days.
         */
        private final Level[] levels = {
                new Level(1, 3600), new Level(60, 24 * 60), new Level(3600, 15 * 24), new Level(24 * 3600, 15 * 30) };
        private final Aggregate sinceStart = new Aggregate();

        // the same value for each second of [from, to)
        void add(long from, long to, double value) {
            for (Level level : levels) {
                level.add(from, to, value);
            }
            // A run of to - from equal seconds is added in one step, weighted by its length.
            sinceStart.add(to - from, value);
        }

        // the samples of [from, to), from the finest level that spans it
        Aggregate window(long from, long to) {
            for (Level level : levels) {
                // The first level whose ring spans the whole period is used. A 7200-second period
                // skips the one-hour level and reads 60-second buckets.
                if (level.size * level.buckets.length >= to - from) {
                    return level.window(from, to);
                }
            }
            // A period longer than 450 days still reads the coarsest level, which only holds its
            // last 450 buckets.
            return levels[levels.length - 1].window(from, to);
        }
    }

    // a ring of buckets of size seconds each; bucket k holds the seconds [k * size, (k + 1) * size)
    private static final class Level {

        private final long size;
        /**
         * The bucket number each slot currently holds, or -1 while the slot has never been
         * written.
         */
        private final long[] index;
        private final Aggregate[] buckets;

        Level(long size, int count) {
            this.size = size;
            this.index = new long[count];
            this.buckets = new Aggregate[count];
            for (int i = 0; i < count; i++) {
                index[i] = -1;
                buckets[i] = new Aggregate();
            }
        }

        void add(long from, long to, double value) {
            // Example with size 60, from 50, to 130: last is 2, and buckets 0, 1 and 2 receive 10,
            // 60 and 10 samples, 80 in all.
            long last = (to - 1) / size;
            // The start is clamped to the last buckets.length buckets, so a long idle gap touches
            // each slot at most once.
            for (long k = Math.max(from / size, last - buckets.length + 1); k <= last; k++) {
                int slot = (int) (k % buckets.length);
                // A slot holding another bucket number holds an older period that the ring has
                // wrapped over, so its aggregate is cleared before reuse.
                if (index[slot] != k) {
                    index[slot] = k;
                    buckets[slot].clear();
                }
                buckets[slot].add(Math.min(to, (k + 1) * size) - Math.max(from, k * size), value);
            }
        }

        // the buckets that start in [from, to)
        Aggregate window(long from, long to) {
            Aggregate result = new Aggregate();
            long last = (to - 1) / size;
            // -floorDiv(-from, size) rounds up, so only buckets starting at or after from are
            // read. With size 60 and from 90, reading starts at bucket 2, which begins at second
            // 120.
            for (long k = Math.max(-Math.floorDiv(-from, size), last - buckets.length + 1); k <= last; k++) {
                int slot = (int) (k % buckets.length);
                // A slot overwritten by a newer bucket, or never written, is skipped, so stale
                // data never leaks into a window.
                if (index[slot] == k) {
                    result.add(buckets[slot]);
                }
            }
            return result;
        }
    }

    private static final class Aggregate {

        private long count;
        private double sum;
        private double sumOfSquares;
        private double max;

        void add(long samples, double value) {
            // The first sample sets max outright, so a cleared max of 0 is never compared with a
            // negative gauge value.
            max = count == 0 ? value : Math.max(max, value);
            count += samples;
            sum += samples * value;
            sumOfSquares += samples * value * value;
        }

        void add(Aggregate other) {
            // An empty bucket is skipped so that its max of 0 does not take part in the
            // comparison.
            if (other.count == 0) {
                return;
            }
            max = count == 0 ? other.max : Math.max(max, other.max);
            count += other.count;
            sum += other.sum;
            sumOfSquares += other.sumOfSquares;
        }

        void clear() {
            count = 0;
            sum = 0;
            sumOfSquares = 0;
            max = 0;
        }

        double get(StatisticsResult result) {
            if (count == 0) {
                return 0;
            }
            double average = sum / count;
            return switch (result) {
                case AVERAGE -> average;
                // Variance is the mean of squares minus the squared mean, clamped at 0 against
                // rounding. Samples 2 and 4 give 20/2 - 3² = 1, a deviation of 1.
                case STANDARD_DEVIATION -> Math.sqrt(Math.max(0, sumOfSquares / count - average * average));
                case MAXIMUM -> max;
            };
        }
    }

    public enum StatisticsResult {
        AVERAGE,
        STANDARD_DEVIATION,
        MAXIMUM
    }

    /**
     * The ordinal of each type indexes the values, lastSecond and series arrays, which are sized
     * from values().
     */
    public enum StatisticsType {
        CONNECTED_SESSIONS,
        SESSION_CONNECTIONS_PER_SECOND,
        SESSION_DISCONNECTIONS_PER_SECOND,
        IN_PUBLISH_MESSAGES_PER_SECOND,
        OUT_PUBLISH_MESSAGES_PER_SECOND,
        IN_BYTES_PER_SECOND,
        OUT_BYTES_PER_SECOND,
        CLIENT_IN_PUBLISH_MESSAGES_PER_SECOND,
        CONNECTED_SESSIONS_WEB,
        CONNECTED_SESSIONS_MOBILE,
        CONNECTED_SESSIONS_DESKTOP,
        CONNECT_RATE_RECOVERY_SUCCESS_PER_SECOND,
        CONNECT_RATE_RECOVERY_FAIL_PER_SECOND,
        CLIENT_PUBLISH_FAILED_PER_SECOND,
        NUMBER_OF_SUBJECTS,
        HISTORY_MEMORY_USED,
        CONSUMER_RECORDS_READ
    }
}
