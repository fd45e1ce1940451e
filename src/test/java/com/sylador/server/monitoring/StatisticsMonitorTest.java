/*
 * Checks StatisticsMonitor's time-window arithmetic against a fake millisecond clock, so every
 * window boundary is exact. Each test writes a one-line config choosing the Monitor kind, builds
 * the monitor with the clock, feeds MonitorMessages and advances time between them. getStatistics
 * takes a type, a window in seconds and a result kind. Window 0 reads a single value, a positive
 * window summarises completed seconds within it, and -1 covers everything since start. Per-second
 * counts are checked on publish rates, and per-second sampling of levels on session and subject
 * counts.
 */
package com.sylador.server.monitoring;

import static com.sylador.server.monitoring.StatisticsMonitor.StatisticsResult.*;
import static com.sylador.server.monitoring.StatisticsMonitor.StatisticsType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.server.Configuration;
import com.sylador.server.monitoring.MonitorMessage.MessageType;
import com.sylador.server.monitoring.MonitorMessage.SessionType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatisticsMonitorTest {

    @TempDir
    Path folder;

    /**
     * Milliseconds. Only seconds() moves it, in steps of 1000.
     */
    private final AtomicLong now = new AtomicLong(1_000_000_000L);

    private StatisticsMonitor monitor(String monitor) throws Exception {
        Path file = Files.writeString(folder.resolve("server.conf"), "Monitor = " + monitor + "\n");
        // The clock is passed as a supplier, so the monitor sees time only as the test advances
        // it.
        return new StatisticsMonitor(new Configuration(file), now::get);
    }

    private void seconds(long seconds) {
        now.addAndGet(seconds * 1000);
    }

    @Test
    void ratesOverWindowsAndSinceStart() throws Exception {
        StatisticsMonitor monitor = monitor("JMX");
        monitor.update(new MonitorMessage(MessageType.IN_PUBLISH_MESSAGE, 2));
        seconds(1);
        monitor.update(new MonitorMessage(MessageType.IN_PUBLISH_MESSAGE, 3));
        monitor.update(new MonitorMessage(MessageType.CONSUMER_RECORDS_READ, 1));
        seconds(1);
        // At t=2, window 0 gives the last completed second, second 1, which the test expects to
        // have counted 4.
        assertEquals(4, monitor.getStatistics(IN_PUBLISH_MESSAGES_PER_SECOND, 0, AVERAGE));
        seconds(1);

        // the seconds counted 2, 4 and 0
        assertEquals(0, monitor.getStatistics(IN_PUBLISH_MESSAGES_PER_SECOND, 0, AVERAGE));
        // The 60-second window averages only the three seconds that exist, (2+4+0)/3 = 2, not
        // 6/60. The deviation is the population one: deviations 0, 2 and -2 give sqrt(8/3).
        assertEquals(2, monitor.getStatistics(IN_PUBLISH_MESSAGES_PER_SECOND, 60, AVERAGE), 1e-9);
        assertEquals(Math.sqrt(8.0 / 3), monitor.getStatistics(IN_PUBLISH_MESSAGES_PER_SECOND, 60, STANDARD_DEVIATION), 1e-9);
        assertEquals(4, monitor.getStatistics(IN_PUBLISH_MESSAGES_PER_SECOND, 60, MAXIMUM));
        // Unlike the publish rate, this still reads 1 a second after its only update.
        assertEquals(1, monitor.getStatistics(CONSUMER_RECORDS_READ, 0, AVERAGE));

        seconds(2 * 3600);
        // After two more hours, no second in the last hour saw a publish, so the maximum is 0. The
        // five-hour window still reaches the peak of 4.
        assertEquals(0, monitor.getStatistics(IN_PUBLISH_MESSAGES_PER_SECOND, 3600, MAXIMUM));
        assertEquals(4, monitor.getStatistics(IN_PUBLISH_MESSAGES_PER_SECOND, 5 * 3600, MAXIMUM));
        // Since start, the six publishes are divided by all 3 + 7200 elapsed seconds.
        assertEquals(6.0 / (3 + 2 * 3600), monitor.getStatistics(IN_PUBLISH_MESSAGES_PER_SECOND, -1, AVERAGE), 1e-12);
        assertEquals(4, monitor.getStatistics(IN_PUBLISH_MESSAGES_PER_SECOND, -1, MAXIMUM));
    }

    @Test
    void gaugesFollowSessionsAndSubjects() throws Exception {
        StatisticsMonitor monitor = monitor("Prometheus");
        // Sessions are counted per type and in total: 2 web, 1 mobile and 1 rest make 4 connected.
        monitor.update(new MonitorMessage(MessageType.SESSION_CONNECTION, SessionType.WEB, 2));
        monitor.update(new MonitorMessage(MessageType.SESSION_CONNECTION, SessionType.MOBILE, 1));
        monitor.update(new MonitorMessage(MessageType.SESSION_CONNECTION, SessionType.REST, 1));
        seconds(10);
        monitor.update(new MonitorMessage(MessageType.SESSION_DISCONNECTION, SessionType.WEB, 1));
        monitor.update(new MonitorMessage(MessageType.SUBJECT_ADD, 3));
        monitor.update(new MonitorMessage(MessageType.SUBJECT_REMOVE, 1));

        // Window 0 returns the current level right after the web disconnect, 4 - 1 = 3, without
        // waiting for a second to complete.
        assertEquals(3, monitor.getStatistics(CONNECTED_SESSIONS, 0, AVERAGE));
        assertEquals(1, monitor.getStatistics(CONNECTED_SESSIONS_WEB, 0, AVERAGE));
        assertEquals(1, monitor.getStatistics(CONNECTED_SESSIONS_MOBILE, 0, AVERAGE));
        // Subjects add and remove as a level: 3 - 1 = 2.
        assertEquals(2, monitor.getStatistics(NUMBER_OF_SUBJECTS, 0, AVERAGE));
        seconds(10);
        // ten seconds sampled with 4 sessions, ten with 3
        assertEquals(3.5, monitor.getStatistics(CONNECTED_SESSIONS, 60, AVERAGE), 1e-9);
        assertEquals(4, monitor.getStatistics(CONNECTED_SESSIONS, -1, MAXIMUM));
        // Prometheus output writes the gauge as a double, so the expected text is "3.0", not "3".
        assertTrue(monitor.getPrometheusStatistics(0).contains("sylador_connected_sessions 3.0"));
    }
}
