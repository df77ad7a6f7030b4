/*
 * Fetches execution logs from another node of a Jira cluster over cluster messages. When
 * clustered, afterPropertiesSet registers a LogsQueryHandler on a channel derived from this node's
 * id, and destroy removes it. askForLogs sends "logId-requestNumber-instant" to the target node's
 * request channel and listens on a response channel made for that request. The target answers with
 * "NULL" or a chunk count, then with numbered chunks that the requester collects under timeouts
 * and joins in index order. Channel names are CRC32 hashes of descriptive strings, so both sides
 * must build the same text to meet.
 */
package com.fenvedex.jmwe.logging;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * The logs are accessible only in the local node: in case
 * of a clustered Jira environment, each node must look for its own logs.
 * This service exists only to automate the retrieval of these logs.
 */
public class LogsClusterMessagingService implements InitializingBean, DisposableBean {

    private final ClusterManager clusterManager;
    private final ClusterMessagingService clusterMessagingService;
    /**
     * Shared by all askForLogs calls; each call takes the next value, so concurrent requests for
     * the same node and log get distinct response channels.
     */
    private final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Set only while clustered, between afterPropertiesSet and destroy; destroy needs this same
     * instance to unregister it.
     */
    private LogsQueryHandler logsQueryHandler;
    private static final Logger logger =
            LoggerFactory.getLogger(LogsClusterMessagingService.class);
    /**
     * Milliseconds to wait for the first reply, which is either the chunk count or "NULL".
     */
    private static final long INITIAL_TIMEOUT = 10000;
    /**
     * Milliseconds allowed per chunk, so the total wait grows with the count; for example, 3
     * chunks allow 3000 ms.
     */
    private static final long LOG_TIMEOUT = 1000;

    public LogsClusterMessagingService(ClusterManager clusterManager, ClusterMessagingService clusterMessagingService) {
        this.clusterManager = clusterManager;
        this.clusterMessagingService = clusterMessagingService;
    }

    @Override
    public void afterPropertiesSet() {
        if (clusterManager.isClustered()) {
            String nodeId = clusterManager.getNodeId();
            // Must match the target channel that askForLogs builds from the same node id.
            String channel = getCRC32("logsRequests-" + nodeId);
            logger.debug("Registering listener for {}", channel);
            logsQueryHandler = new LogsQueryHandler(nodeId, clusterMessagingService);
            clusterMessagingService.registerListener(channel, logsQueryHandler);
        }
    }

    @Override
    public void destroy() throws Exception {
        if (clusterManager.isClustered()) {
            String nodeId = clusterManager.getNodeId();
            String channel = getCRC32("logsRequests-" + nodeId);
            logger.debug("Removing listener for {}", channel);
            clusterMessagingService.unregisterListener(channel, logsQueryHandler);
            logsQueryHandler = null;
        }
    }

    /**
     * Returns the logs for the node `targetNodeId` since `from`.
     * In case of errors or timeouts, a message will be returned instead.
     * @param targetNodeId the id of the node to ask logs for
     * @param logId the id of the logs to fetch
     * @param from the instant from which the logs should be retrieved
     * @return the logs for the specified node from the specified instant, or a message in case of errors
     * @throws InterruptedException if interrupted while waiting for the response
     */
    public String askForLogs(String targetNodeId, Long logId, Date from) throws InterruptedException {
        Integer currentRequestCount = counter.getAndIncrement();
        // Must equal the channel the query handler derives from its own node id, the log id and
        // this request number, which arrive in the request message.
        String responseChannel = getCRC32("logsResponses-" + targetNodeId
                + "-" +  logId
                + "-" + currentRequestCount);
        String targetChannel = getCRC32("logsRequests-" + targetNodeId);
        // Released once, by the first reply, whether that reply is "NULL" or the count.
        CountDownLatch nChunksBarrier = new CountDownLatch(1);
        // Holds chunk messages back until this thread has created chunksLatch with the right
        // count; otherwise chunksLatch.get() would still be null when a chunk arrives first.
        CountDownLatch startProcessingChunksBarrier = new CountDownLatch(1);
        // Set only after the count is known, and read from the listener thread.
        AtomicReference<CountDownLatch> chunksLatch = new AtomicReference<>();
        AtomicInteger count = new AtomicInteger();
        AtomicBoolean errorFlag = new AtomicBoolean(false);
        ConcurrentHashMap<Integer, String> chunks = new ConcurrentHashMap<>();
        // Runs for every message on the response channel. A message without a hyphen is either the
        // "NULL" error marker or the chunk count. A message with a hyphen is "index-text", split
        // only at the first hyphen so hyphens inside the log text are kept.
        LogsResponseHandler logsResponseHandler = new LogsResponseHandler((String message) -> {
            String[] slices = message.split("-", 2);
            if (slices.length == 1) {
                if (slices[0].equals("NULL")) {
                    errorFlag.set(true);
                    nChunksBarrier.countDown();
                } else {
                    logger.debug("Got nChunks: {}", slices[0]);
                    count.set(Integer.parseInt(slices[0]));
                    nChunksBarrier.countDown();
                }
            } else {
                try {
                    // Cannot attempt to decrease the latch before knowing the number of chunks, so at least wait for it
                    startProcessingChunksBarrier.await();
                } catch (InterruptedException ignored){}
                logger.debug("Got chunk: {}", slices[0]);
                chunks.put(Integer.parseInt(slices[0]), slices[1]);
                // Chunks may arrive out of order; each one counts down once whatever its index,
                // and the index key restores the order at the end.
                chunksLatch.get().countDown(); // handle possible reordering
                logger.trace("Received: {}", chunks.keySet().stream().map(String::valueOf).collect(Collectors.joining(",")));
                logger.trace("Remaining: {}", chunksLatch.get().getCount());
            }
        });
        logger.debug("Registering listener for response channel {}", responseChannel);
        // Registered before the request is sent, so an early reply is not missed.
        clusterMessagingService.registerListener(responseChannel, logsResponseHandler);
        logger.debug("Sending request to {}", targetChannel);
        // For example, log 42 and request 7 give "42-7-" followed by the ISO-8601 instant; the
        // receiver keeps the instant's own hyphens by splitting into at most three parts.
        clusterMessagingService.sendRemote(
                targetChannel,
                logId + "-" +
                currentRequestCount + "-" + from.toInstant().toString()
        );
        // A timeout here and the "NULL" error both end with a message for the user instead of
        // logs, and every return path removes the listener.
        if (!nChunksBarrier.await(INITIAL_TIMEOUT, TimeUnit.MILLISECONDS)) {
            logger.debug("Removing listener for response channel {}", responseChannel);
            clusterMessagingService.unregisterListener(responseChannel, logsResponseHandler);
            return "Could not retrieve the logs in time, you can manually check the log files for node: " + targetNodeId;
        } else if (errorFlag.get()) {
            logger.debug("Removing listener for response channel {}", responseChannel);
            clusterMessagingService.unregisterListener(responseChannel, logsResponseHandler);
                return "There was an error getting the logs, you can manually check the log files for node: " + targetNodeId;
        } else {
            // Here we know exactly how many chunks to expect
            chunksLatch.set(new CountDownLatch(count.get()));
            // Releases any chunk messages already waiting in the listener, now that chunksLatch
            // exists.
            startProcessingChunksBarrier.countDown();
            // And here we can start retrieving the logs chunk by chunk
            if (!chunksLatch.get().await(LOG_TIMEOUT * count.get(), TimeUnit.MILLISECONDS)) {
                logger.debug("Removing listener for response channel {}", responseChannel);
                clusterMessagingService.unregisterListener(responseChannel, logsResponseHandler);
                return "Could not retrieve the logs in time, you can manually check the log files for node: " + targetNodeId;
            } else {
                logger.debug("Removing listener for response channel {}", responseChannel);
                clusterMessagingService.unregisterListener(responseChannel, logsResponseHandler);
                // Sorting by the integer index rebuilds the original text. With a count of 0 the
                // latch is already open, and the result is an empty string.
                return chunks.entrySet()
                        .stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(Map.Entry::getValue)
                        .collect(Collectors.joining(""));
            }
        }
    }

    /**
     * Serves requests from other nodes: it reads the log id, request number and start time,
     * fetches this node's logs from that time, and sends them back in numbered chunks.
     */
    private static class LogsQueryHandler implements ClusterMessageConsumer {
        private final ClusterMessagingService clusterMessagingService;
        private final String nodeId;

        private LogsQueryHandler(String nodeId, ClusterMessagingService clusterMessagingService) {
            this.nodeId = nodeId;
            this.clusterMessagingService = clusterMessagingService;
        }

        @Override
        public void receive(String channel, String message, String senderId) {
            logger.trace("Received a message from {} - Sending response to logsResponses-{}", senderId, nodeId);
            // A limit of 3 keeps the instant's hyphens inside slices[2].
            String[] slices = message.split("-", 3);
            Long logId = Long.valueOf(slices[0]);
            int requestId = Integer.parseInt(slices[1]);
            Timestamp date = new Timestamp(Instant.parse(slices[2]).toEpochMilli());
            // Built from this node's id, which is the target id the requester used for its
            // response channel.
            String responseChannel = getCRC32("logsResponses-" + nodeId
                + "-" + logId
                + "-" + requestId);
            String logs = ExecutionLogUtils.fetchJiraLogs(logId, date);
            // "NULL" tells the requester to stop waiting and report an error.
            if (logs == null) {
                clusterMessagingService.sendRemote(responseChannel, "NULL");
            } else {
                // Split the logs into chunks of 190 characters, the last one possibly shorter
                int nChunks = (logs.length() + 189) / 190;
                // For example, 400 characters give (400 + 189) / 190 = 3 chunks: "1-" with
                // characters 0 to 189, "2-" with 190 to 379, and "3-" with 380 to 399. Empty logs
                // give 0 chunks, and indices start at 1.
                List<String> chunks = new ArrayList<>(nChunks);
                for (int i = 0; i < nChunks; ++i) {
                    // Appending the index, I can then reconstruct the logs using the correct order
                        chunks.add(
                                (i+1) + "-" +
                                        logs.substring(i * 190, Math.min((i + 1) * 190, logs.length()))
                        );
                }
                logger.trace("Sent nChunks: {}", nChunks);
                // The count is sent first so the requester can size its latch before counting
                // chunks.
                clusterMessagingService.sendRemote(responseChannel, String.valueOf(nChunks));
                chunks.forEach(x -> {
                    logger.trace("Sent chunk");
                    clusterMessagingService.sendRemote(responseChannel, x);
                });
            }
        }

    }

    /**
     * Adapts the cluster listener interface to a plain callback that ignores the channel and the
     * sender.
     */
    private static class LogsResponseHandler implements ClusterMessageConsumer {
        private final Consumer<String> onReceive;

        public LogsResponseHandler(Consumer<String> onReceive) {
            this.onReceive = onReceive;
        }

        @Override
        public void receive(String channel, String message, String senderId) {
            logger.trace("Received a response from {}", senderId);
            onReceive.accept(message);
        }
    }

    /**
     * Formats the 32-bit checksum as eight uppercase hex digits, zero-padded, which gives short
     * channel names of fixed length.
     */
    private static String getCRC32(String data) {
        CRC32 fileCRC32 = new CRC32();
        fileCRC32.update(data.getBytes());
        return  String.format(Locale.US,"%08X", fileCRC32.getValue());
    }

}
