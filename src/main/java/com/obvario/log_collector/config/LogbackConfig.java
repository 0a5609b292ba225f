/*
 * Rebuilds the process-wide logback setup from a logback.xml file, replacing whatever
 * configuration the logger context held before.
 */
package com.obvario.log_collector.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import org.slf4j.LoggerFactory;

/**
 * 从配置目录下的logback.xml启动logback
 */
public class LogbackConfig {
    public static void init(String configFilePath) throws JoranException {
        // The cast holds only while logback is the SLF4J binding in use; with another binding it
        // fails with ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        // Reset drops the appenders and levels set so far, so the file's settings replace the
        // current setup instead of adding to it.
        context.reset();
        // The file name is appended directly, so configFilePath must end with a separator, e.g.
        // "conf/" gives "conf/logback.xml".
        configurator.doConfigure(configFilePath + "logback.xml");
    }
}
