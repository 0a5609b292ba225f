/*
 * Plain holder for a Flume host and port. flumeHost stays null and flumePort stays 0 until they
 * are set.
 */
package com.obvario.log_collector.config;

/**
 * Flume自定义参数的配置文件项
 */
public class FlumeConfig {
    // Flume信息
    private String flumeHost;
    private int flumePort;

    public String getFlumeHost() {
        return flumeHost;
    }

    public void setFlumeHost(String flumeHost) {
        this.flumeHost = flumeHost;
    }

    public int getFlumePort() {
        return flumePort;
    }

    public void setFlumePort(int flumePort) {
        this.flumePort = flumePort;
    }
}
