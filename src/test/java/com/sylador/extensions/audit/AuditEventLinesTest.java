/*
 * Checks the text each audit event type renders. Access events render as bracketed fields after a
 * bracketed time. A recovery event lists its entries as (seq,epoch) pairs. A message event is
 * rendered without and with its content. A stats event renders as a comma list with two decimals.
 * A second test checks that event times keep three-digit milliseconds and come out identical when
 * formatted on four threads at once.
 */
package com.sylador.extensions.audit;

import com.sylador.extensions.audit.impl.BaseEvent;
import com.sylador.extensions.audit.impl.CacheEntryImpl;
import com.sylador.extensions.audit.impl.events.AccessEvent;
import com.sylador.extensions.audit.impl.events.CacheRecoveryEventImpl;
import com.sylador.extensions.audit.impl.events.EventImpl;
import com.sylador.extensions.audit.impl.events.MessageEventImpl;
import com.sylador.extensions.audit.impl.events.StatsEventImpl;
import com.sylador.extensions.authorization.SylaDorEntitlementListener;
import com.sylador.server.CacheMessage;
import com.sylador.server.Channel;
import com.sylador.server.ClientSession;
import com.sylador.server.HeaderKey;
import com.sylador.server.Message;
import com.sylador.server.monitoring.MonitorMessage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuditEventLinesTest {

    /**
     * The stub session gives every access event the same address and client type, and no
     * credentials.
     */
    private static final ClientSession SESSION = new ClientSession() {
        @Override
        public Object getRemoteAddress() {
            return "10.0.0.1:4000";
        }

        @Override
        public SylaDorEntitlementListener.ClientCredentials getCredentials() {
            return null;
        }

        @Override
        public MonitorMessage.SessionType getSessionType() {
            return MonitorMessage.SessionType.MOBILE;
        }
    };

    @Test
    void eventLines() {
        // No type is set on the builder, and the expected line shows CONNECT, so CONNECT is the
        // builder's default.
        AccessEvent connect = new EventImpl.Builder().session(SESSION).userAgent("agent").token("tok").build();
        assertEquals(line(connect) + "[type=CONNECT] [client_address=10.0.0.1:4000] [user_agent=agent] "
                + "[client_type=MOBILE] [token=tok] ", connect.toString());

        AccessEvent subscribe = new EventImpl.Builder().type(AccessEvent.Type.SUBSCRIBE).session(SESSION)
                .addSubject("/a").addSubject("/b").build();
        assertEquals(line(subscribe) + "[type=SUBSCRIBE] [client_address=10.0.0.1:4000] [subjects=[/a, /b]] ",
                subscribe.toString());

        AccessEvent disconnect = new EventImpl.Builder().type(AccessEvent.Type.DISCONNECT).session(SESSION)
                .disconnectStatus("CLOSED").build();
        assertEquals(line(disconnect) + "[type=DISCONNECT] [client_address=10.0.0.1:4000] [disconnect_reason=CLOSED] ",
                disconnect.toString());

        CacheRecoveryEventImpl recovery = new CacheRecoveryEventImpl("/a", 7, -1, "10.0.0.1",
                List.of(entry(7, 2), entry(8, 2)));
        // The arguments -1 and the entries' empty content do not appear in the expected line.
        assertEquals("[" + recovery.getTime() + "] [type=RECOVERY] [subject=/a] [seq=7] [client_address=10.0.0.1] "
                + "[(7,2) (8,2)]", recovery.toString());

        Message message = new Message(new Channel("10.0.0.1", new ByteArrayOutputStream(), () -> {}, null));
        message.setHeader(HeaderKey.SUBJECT, "/a");
        message.setHeader(HeaderKey.DATA, "hi".getBytes(StandardCharsets.UTF_8));
        message.setHeader(HeaderKey.SEQ_NO, 3);
        message.setHeader(HeaderKey.EPOCH_NO, 1);
        MessageEventImpl withoutContent = new MessageEventImpl(message, false);
        // Retained, qos and closure are taken from the message's own getters, so only the order
        // and spacing of fields are asserted. The size of 2 is the byte length of "hi".
        String rest = " size=2 seq=3 epoch=1 retained=" + message.isRetained() + " qos=" + message.getQos()
                + " closure=" + message.getClosure() + " subject=/a ";
        assertEquals("time=" + withoutContent.getTime() + rest, withoutContent.toString());
        MessageEventImpl withContent = new MessageEventImpl(message, true);
        assertEquals("time=" + withContent.getTime() + rest + "content=hi", withContent.toString());

        StatsEventImpl stats = new StatsEventImpl();
        stats.setConnectedSessions(120);
        stats.setConnectedSessionsWeb(100);
        stats.setConnectedSessionsMobile(15);
        stats.setConnectedSessionsDesktop(5);
        stats.setSessionConnectionsPerSecond(2.5);
        stats.setOutBytesPerSecond(1024.125);
        stats.setClientPublishFailedPerSecond(0.5);
        stats.setNumberOfSubjects(42);
        // Unset statistics print as 0.00, and 1024.125 prints as 1024.13, so a half in the third
        // decimal rounds up. The fields run from connected sessions, web, mobile and desktop
        // through to the subject count.
        assertEquals("time=" + stats.getTime() + " stats=120,100,15,5,2.50,0.00,0.00,0.00,0.00,1024.13,0.00,0.00,0.00,0.50,42",
                stats.toString());
    }

    @Test
    void eventTimesKeepThreeDigitMillisecondsOnEveryThread() throws Exception {
        // 1_700_000_000 mod 60 is 20, so the second of the minute is 20, and 5 ms must be padded
        // to 005.
        assertTrue(new BaseEvent(1_700_000_000_005L).getTime().contains(":20.005"));

        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> sameTimes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The step of 90_061_001 ms is one day, hour, minute, second and millisecond, so the
            // four timestamps differ in every field.
            long timestamp = 1_700_000_000_000L + i * 90_061_001L;
            String expected = new BaseEvent(timestamp).getTime();
            // Each thread formats its own timestamp 20 000 times, and every result must equal the
            // string formatted earlier on the test thread; any interference between concurrent
            // formatting shows as a mismatch.
            sameTimes.add(threads.submit(() -> IntStream.range(0, 20_000)
                    .allMatch(n -> new BaseEvent(timestamp).getTime().equals(expected))));
        }
        for (Future<Boolean> sameTime : sameTimes) {
            assertTrue(sameTime.get());
        }
        threads.shutdown();
    }

    private static String line(AccessEvent event) {
        // The expected prefix of an access line is the event's time in brackets, followed by one
        // space.
        return "[" + ((Event) event).getTime() + "] ";
    }

    /**
     * A cache entry over a stub message with subject /a, empty content and the given sequence and
     * epoch numbers.
     */
    private static SylaDorCacheListener.CacheEntry entry(int seqNo, int epochNo) {
        return new CacheEntryImpl(new CacheMessage() {
            @Override
            public String getSubject() {
                return "/a";
            }

            @Override
            public byte[] getContent() {
                return new byte[0];
            }

            @Override
            public int getSeqNo() {
                return seqNo;
            }

            @Override
            public int getEpochNo() {
                return epochNo;
            }
        });
    }
}
