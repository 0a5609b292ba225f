/*
 * Flume pollable source. Each process call pushes one event per index from start to end-1 through
 * the channel processor, each body being "test data" plus the index and the current time, then
 * sleeps one second. configure reads start and end from the Flume context before polling begins. A
 * failed call returns BACKOFF, and the runner then waits according to the two back-off getters.
 */
package com.obvario.log_collector.component;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.PollableSource;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.conf.Configurable;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.lifecycle.LifecycleState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTailSource implements Configurable, PollableSource {
    private static final Logger logger = LoggerFactory.getLogger(
            FileTailSource.class);

    private static boolean testFlag = false;

    private int start;
    private int end;

    /**
     * The runner's back-off grows by this many milliseconds for each consecutive BACKOFF, capped
     * at maxBackoffSleep.
     */
    private static final long backoffSleepIncrement = 1000;
    private static final long maxBackoffSleep = 5000;

    private ChannelProcessor channelProcessor ;
    private String name;
    public Status process() throws EventDeliveryException {
        Status status = null;

        try {
            // 这一步其实是在进行各种操作-获取数据并封装成Event，这里仅做测试，写死数据
            String data = "test data";
            // With the defaults start=0 and end=1, each call sends only "test data0 <date>". When
            // end is not greater than start, nothing is sent, but the call still sleeps and
            // returns READY.
            for (int i=start;i<end;i++) {
                Event event = EventBuilder.withBody(data + i + " " + new Date(), StandardCharsets.UTF_8);

                //将Event信息发送Flume
                getChannelProcessor().processEvent(event);
            }


            // Throttles polling to about one batch per second.
            Thread.sleep(1000);
            status = Status.READY;

        } catch (Throwable t) {
            // Re-setting the interrupt flag lets the runner's thread see a shutdown. Errors are
            // rethrown so they are not hidden behind BACKOFF, while other throwables are only
            // logged.
            status = Status.BACKOFF;
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            } else {
                logger.error("source process exception", t);
            }

            // re-throw all Errors
            if (t instanceof Error) {
                throw (Error) t;
            }
        }
        return status;
    }

    public long getBackOffSleepIncrement() {
        return backoffSleepIncrement;
    }

    public long getMaxBackOffSleepInterval() {
        return maxBackoffSleep;
    }

    public void setChannelProcessor(ChannelProcessor channelProcessor) {
        this.channelProcessor = channelProcessor;
    }

    public ChannelProcessor getChannelProcessor() {
        return channelProcessor;
    }

    public void setName(String s) {
        this.name = s;
    }

    public String getName() {
        return this.name;
    }

    public void configure(Context context) {
        start = context.getInteger("start",0);
        end = context.getInteger("end",1);

        logger.info("source configure: start={},end={}",start,end);
    }

    public void start() {
        logger.info("source start");
    }

    public void stop() {
        logger.info("source stop");
    }

    public LifecycleState getLifecycleState() {
        return null;
    }
}
