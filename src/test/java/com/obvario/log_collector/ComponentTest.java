package com.obvario.log_collector;

import com.obvario.log_collector.component.Client;
import com.obvario.log_collector.component.FileTailSource;
import com.obvario.log_collector.service.RedisService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.PollableSource.Status;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.source.AvroSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The starter, Client and FileTailSource against flume-ng-core's own Avro source and memory
 * channel. The checkout folder must be named LogCollector (see README).
 */
public class ComponentTest {
    private static AvroSource avro;
    private static MemoryChannel avroChannel;

    /**
     * Sets capacity and transactionCapacity to the same value, so one transaction can fill the
     * whole channel; the channel is started before it is returned.
     */
    private static MemoryChannel channel(String capacity) {
        MemoryChannel channel = new MemoryChannel();
        Context context = new Context();
        context.put("capacity", capacity);
        context.put("transactionCapacity", capacity);
        Configurables.configure(channel, context);
        channel.start();
        return channel;
    }

    /**
     * Wraps the single channel in a replicating selector, which hands every event to that channel.
     */
    private static ChannelProcessor processor(MemoryChannel channel) {
        ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
        selector.setChannels(Collections.singletonList(channel));
        return new ChannelProcessor(selector);
    }

    // 取出一个事件的正文，通道为空时为null
    private static String take(MemoryChannel channel) {
        // Each call runs its own transaction and takes at most one event, so draining n events
        // needs n calls.
        Transaction tx = channel.getTransaction();
        tx.begin();
        Event event = channel.take();
        tx.commit();
        tx.close();
        return event == null ? null : new String(event.getBody(), StandardCharsets.UTF_8);
    }

    @BeforeClass
    public static void startAvroSource() {
        // Holds up to 100 events, well above the ten the starter test expects.
        avroChannel = channel("100");
        avro = new AvroSource();
        Context context = new Context();
        context.put("bind", "127.0.0.1");
        // The Client test connects to this port, and the starter's hello events are expected to
        // arrive here.
        context.put("port", "44444");
        Configurables.configure(avro, context);
        avro.setChannelProcessor(processor(avroChannel));
        avro.start();
    }

    @AfterClass
    public static void stopAvroSource() {
        avro.stop();
    }

    @Test
    public void starterOpensRedisPoolAndSendsHelloEvents() throws Exception {
        // the starter stops the JVM when its class path does not hold "LogCollector" once
        String classPath = LogCollectorStarter.class.getProtectionDomain().getCodeSource()
                .getLocation().getPath();
        // split drops trailing empty strings, so length 2 means the name occurs exactly once and
        // not at the end, e.g. "/home/u/LogCollector/target/classes/" splits into "/home/u/" and
        // "/target/classes/".
        assertEquals("checkout folder must be named LogCollector: " + classPath, 2,
                classPath.split("LogCollector").length);
        LogCollectorStarter.main(new String[0]);

        for (int i = 0; i < 10; i++) {
            assertEquals("hello " + i, take(avroChannel));
        }
        // A null after ten takes shows the starter sent exactly ten events.
        assertNull(take(avroChannel));
        // config.xml was loaded through Config and the pool opened
        assertTrue(RedisService.setString("lc-test:starter", "up"));
        assertEquals("up", RedisService.getString("lc-test:starter"));
    }

    @Test
    public void clientSendsOnlyBetweenInitAndClose() throws Exception {
        Client client = new Client();
        try {
            client.sendDataToFlume("early");
            fail("send before init");
        } catch (Exception e) {
            assertEquals("client not initialized", e.getMessage());
        }
        client.init("127.0.0.1", 44444);
        client.sendDataToFlume("one");
        client.sendDataToFlume("two");
        // Closing before the takes shows the events already sent stay in the channel.
        client.close();
        assertEquals("one", take(avroChannel));
        assertEquals("two", take(avroChannel));
        try {
            client.sendDataToFlume("late");
            fail("send after close");
        } catch (Exception e) {
            assertEquals("client not initialized", e.getMessage());
        }
    }

    @Test
    public void fileTailSourcePutsItsRangeOnEachPoll() throws Exception {
        MemoryChannel channel = channel("100");
        FileTailSource source = new FileTailSource();
        source.setChannelProcessor(processor(channel));
        Context context = new Context();
        context.put("start", "2");
        context.put("end", "4");
        source.configure(context);

        assertEquals(Status.READY, source.process());
        assertTrue(take(channel).startsWith("test data2 "));
        assertTrue(take(channel).startsWith("test data3 "));
        assertNull(take(channel));

        // defaults: start 0, end 1
        source.configure(new Context());
        // A second configure on the same instance replaces the range 2..4 with the defaults, so
        // exactly one event follows.
        assertEquals(Status.READY, source.process());
        assertTrue(take(channel).startsWith("test data0 "));
        assertNull(take(channel));
    }

    @Test
    public void fileTailSourceBacksOffWhenTheChannelRefuses() throws Exception {
        FileTailSource source = new FileTailSource();
        // A channel of capacity 1 cannot take the two events of the range 0..2, so process reports
        // BACKOFF instead of throwing.
        source.setChannelProcessor(processor(channel("1")));
        Context context = new Context();
        context.put("end", "2");
        source.configure(context);

        assertEquals(Status.BACKOFF, source.process());
    }
}
