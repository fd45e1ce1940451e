package com.sylador.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.kafka.agent.KeyPartitioner;
import com.sylador.server.monitoring.RuntimeInformation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @TempDir
    Path folder;

    @Test
    void subjectAndEncodingRules() {
        for (String subject : List.of("/a", "/a/b", "/t/key-1.x")) {
            assertTrue(ServerHelper.isValidSubject(subject), subject);
        }
        for (String subject : new String[] {null, "", "/", "a/b", "/a/", "/a//b", "/a b", "/a\u0001b"}) {
            assertFalse(ServerHelper.isValidSubject(subject), subject);
        }
        for (Encoding encoding : Encoding.values()) {
            assertTrue(ServerHelper.isValidEncoding(encoding.getValue()));
        }
        assertFalse(ServerHelper.isValidEncoding(null));
        assertFalse(ServerHelper.isValidEncoding(0));
        assertFalse(ServerHelper.isValidEncoding(5));
    }

    @Test
    void keyPartitionerMapsKeysIntoTheTopicsPartitions() {
        Node node = new Node(0, "127.0.0.1", 9092);
        List<PartitionInfo> partitions = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            partitions.add(new PartitionInfo("t", i, node, new Node[] {node}, new Node[] {node}));
        }
        Cluster cluster = new Cluster("c", List.of(node), partitions, Set.of(), Set.of());
        KeyPartitioner partitioner = new KeyPartitioner();

        assertEquals(0, partitioner.partition("t", null, null, "v", "v".getBytes(), cluster));
        Set<Integer> used = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            byte[] key = ("key" + i).getBytes();
            int partition = partitioner.partition("t", "key" + i, key, "v", "v".getBytes(), cluster);
            assertEquals(partition, partitioner.partition("t", "key" + i, key.clone(), "w", "w".getBytes(), cluster));
            assertTrue(partition >= 0 && partition < 3, "partition " + partition);
            used.add(partition);
        }
        assertEquals(3, used.size());
    }

    @Test
    void runtimeInformationFormatting() throws Exception {
        Path file = folder.resolve("sylador.conf");
        Files.writeString(file, Files.readString(Path.of("config/sylador.conf"))
                + "\nListen = a:1, b:2, c:3\nMonitor = JMX, HTTP\nListenEncrypted = d:4\n");
        RuntimeInformation information = new RuntimeInformation(new Configuration(file));

        assertTrue(information.getUptime().matches("\\d+ seconds since \\d\\d:\\d\\d:\\d\\d, \\d\\d\\.\\d\\d\\.\\d{4}"), information.getUptime());
        assertEquals("a:1, b:2 and c:3", information.getListen());
        assertEquals("JMX and HTTP", information.getMonitoring());
        assertEquals("d:4", information.getListenEncrypted());
        assertEquals("10485760 bytes (10 MB)", information.getLogRotateLimit());
    }
}
