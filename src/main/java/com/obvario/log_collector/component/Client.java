/*
 * Wraps a Flume RpcClient. init stores the host and port and creates the default client,
 * sendDataToFlume sends each string as a UTF-8 event body, and close releases the client. Sending
 * after close throws until init is called again.
 */
package com.obvario.log_collector.component;

import java.nio.charset.StandardCharsets;

import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.api.RpcClient;
import org.apache.flume.api.RpcClientFactory;
import org.apache.flume.event.EventBuilder;

/**
 * 只实现最简单的flume客户端
 */
public class Client {
    private String host;
    private int port;
    private RpcClient client;

    public void init(String host,int port) {
        this.host = host;
        this.port = port;
        client = RpcClientFactory.getDefaultInstance(host,port);
    }

    public void sendDataToFlume(String data) throws Exception {
        if (client == null) {
            throw new Exception("client not initialized");
        }

        Event event = EventBuilder.withBody(data, StandardCharsets.UTF_8);
        try {
            // When delivery fails, the event is dropped rather than retried. The client is
            // replaced so that the next call uses a fresh connection.
            client.append(event);
        } catch (EventDeliveryException e) {
            //清除旧的实例
            client.close();
            client = RpcClientFactory.getDefaultInstance(host,port);
        }
    }

    public void close() {
        // Requires a prior init, since client is null before init and after an earlier close.
        client.close();
        client = null;
    }
}
