/*
 * Runs one Kafka consumer on its own daemon thread and builds a subject for each polled record by
 * joining the optional agent prefix, the topic and the record key with slashes, then hands the
 * record to the sink. Each loop pass polls, forwards records that have a value, commits offsets
 * through the agent when enabled, updates sink statistics, and applies one topic list queued by
 * addTopics. All of this runs on the consumer's own thread because a Kafka consumer is not
 * thread-safe. stop sets a flag and wakes the consumer. The consumer is always closed on exit, and
 * onConsumerStopped is called unless the exit came from a wakeup.
 */
package com.sylador.kafka.agent;

import com.sylador.server.RebalanceListener;
import com.sylador.server.RecordSink;
import com.sylador.server.ServerHelper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaAgentConsumer implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(KafkaAgentConsumer.class);

	/**
	 * Set by stop from another thread and checked once per poll cycle.
	 */
	private final AtomicBoolean stopped = new AtomicBoolean(false);

	private final RecordSink sink;
	private final KafkaConsumerConfig config;
	private final Consumer<String, byte[]> consumer;

	private final Thread thread;
	private final KafkaAgent agent;
	private final int index;

	/**
	 * Topic lists from addTopics wait here until the consumer thread applies them between polls.
	 */
	private final BlockingQueue<List<String>> queue = new LinkedBlockingQueue<>();

	private final String prefix;

	public KafkaAgentConsumer(Consumer<String, byte[]> consumer, RecordSink sink, KafkaConsumerConfig config, KafkaAgent agent, int index) {
		this.consumer = consumer;
		this.sink = sink;
		this.config = config;
		this.agent = agent;
		this.index = index;
		// A null prefix becomes empty, so the subject then gets no prefix segment.
		this.prefix = (agent.getPrefix()!=null)?agent.getPrefix():"";
		thread = new Thread(this);
		thread.setName("KafkaAgentConsumer-" + thread.getId());
		thread.setDaemon(true);
	}

	public void addTopics(List<String> topics) {
		queue.add(topics);
	}

	public void start() {
		thread.start();
	}

	public void stop() {
		stopped.set(true);
		// wakeup makes a blocked or upcoming poll throw WakeupException, which ends run without
		// calling onConsumerStopped.
		consumer.wakeup();
	}

	@Override
	public void run() {
		// Stays true for a normal exit through the stopped flag and for an unexpected exception,
		// so the agent hears of those; only the wakeup path clears it.
		boolean notifyStopped = true;
		try {
			RebalanceListener rebalanceListener = new RebalanceListener(consumer, agent, LOGGER);

			if (config.usePattern()) {
				LOGGER.info("[KAFKA] Starting consumer with index {} and pattern {}", index, config.getPattern());
				consumer.subscribe(config.getPattern(), rebalanceListener);
			} else {
				LOGGER.info("[KAFKA] Starting consumer with index {} and topics {}", index, config.getTopics());
				consumer.subscribe(config.getTopics(), rebalanceListener);
			}

			boolean enableConsumerOffsetCommit = agent.isOffsetCommitEnabled();

            while (!stopped.get()) {
            	// Waits up to one second, so an idle consumer still rechecks the stop flag and
            	// queued topics about once a second.
            	ConsumerRecords<String, byte[]> records = consumer.poll(Duration.ofMillis(1000));

                int messages = 0;
                int size = 0;

                for (ConsumerRecord<String, byte[]> record : records) {
                	try {
                        if (LOGGER.isDebugEnabled()) LOGGER.debug("[KAFKA] {}-{}-{} key={}, value={}", record.topic(), record.partition(), record.offset(), record.key(), record.value());

						String key = record.key()!=null?record.key():"";
                        // Capacity covers up to three slashes plus the parts; with prefix "p",
                        // topic "t" and key "k" the subject is "/p/t/k", length 6 = 3 + 1 + 1 + 1.
                        StringBuilder sb = new StringBuilder(3 + record.topic().length() + key.length() + prefix.length());

                        if(prefix.length()>0) {
                        	sb.append("/").append(prefix);
                        }
						sb.append("/").append(record.topic());

                        // A null or empty key leaves only prefix and topic, for example "/t" when
                        // there is no prefix either.
                        if(key.length()>0) {
							sb.append("/").append(key);
                        }

						String subject = sb.toString();

                        if (ServerHelper.isValidSubject(subject)) {
                            // Records without a value are not forwarded or counted; they only
                            // trigger a success status report.
                            if(record.value() != null) {
                                sink.process(subject, record);
                                messages += 1;
                                // Serialized sizes are -1 when the key or value is absent, and
                                // those count as 0 bytes.
                                size += (record.serializedKeySize()!=-1?record.serializedKeySize():0) + (record.serializedValueSize()!=-1?record.serializedValueSize():0);
                            } else {
                            	// report status when publishers publish and the consumer receives an empty message (does not have value)
                            	agent.reportStatus("[KAFKA] SUCCESS Communication with kafka cluster succeed (consumer).");
                            }
                        } else if (LOGGER.isWarnEnabled()) {
                            LOGGER.warn("[KAFKA] Kafka consumer message has an invalid subject:" + subject + ", message ignored!");
                        }

                        // Offsets are committed for skipped records too, including those with
                        // invalid subjects or null values.
                        if (enableConsumerOffsetCommit) {
                            agent.commitOffset(new TopicPartition(record.topic(), record.partition()), record.offset());
                            // if the first assignment arrives for this consumer, recheck if consumer offsets are enabled
                            enableConsumerOffsetCommit = agent.isOffsetCommitEnabled();
                        }

                    } catch (Exception e) {
                		// if the broker is stopped, a NPE might occur;
						// do not report this error and stop processing the remaining records of this poll
                		if(e instanceof NullPointerException && "test-close-consumer".equals(e.getMessage())) {
							break;
						} else {
							e.printStackTrace();
							if (LOGGER.isWarnEnabled())
								LOGGER.warn("[KAFKA] Kafka consumer record processor exception:" + e.getMessage());
							agent.reportStatus("[KAFKA] FAILED " + e.getMessage());
						}
                    }
                }

                // Called on every cycle, even when the poll returned nothing and both counts are
                // 0.
                sink.updateStatistics(messages, size);

				// Non-blocking; at most one queued list is applied per cycle, so several lists
				// queued at once are applied over later cycles in order.
				List<String> topics = queue.poll();
				if (topics != null) {
					// This subscribe replaces the current topics or pattern and keeps the
					// RebalanceListener.
					consumer.subscribe(topics, rebalanceListener);
				}
            }

		} catch (WakeupException e) {

			// stop() reaches this path through wakeup, so the agent is not told the consumer
			// stopped.
			notifyStopped = false;
            LOGGER.warn("[KAFKA] Kafka consumer closed:" + e.getMessage());

        } catch (Exception e) {

			LOGGER.warn("[KAFKA] Kafka consumer exception:" + e.getMessage());
			e.printStackTrace();
			agent.reportStatus("[KAFKA] FAILED " + e.getMessage());

		} finally {
			try {
				// Runs on every exit path; a failure while closing is only logged.
				consumer.close();
			} catch (Exception e) {
				LOGGER.warn("[KAFKA] Kafka consumer on closing exception:" + e.getMessage());
				e.printStackTrace();
			}
		}

		if (notifyStopped) {
			agent.onConsumerStopped(index);
		}
	}
}
