/*
 * Boots the collector: it resolves the config directory, starts logback from it, logs the heap
 * sizes, loads config.xml through Config, and schedules a repeating task that reloads the config
 * and logs heap status. It then opens a Flume RPC client to a local port, sends ten test strings
 * and closes the client. initConfigLocation must run first because both logback and Config read
 * the path it sets. The logger is only usable after LogbackConfig.init.
 */
package com.obvario.log_collector;

import com.obvario.log_collector.component.Client;
import com.obvario.log_collector.config.Config;
import com.obvario.log_collector.config.LogbackConfig;
import com.obvario.log_collector.utils.CommonTools;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCollectorStarter {
    private static Logger logger;
    private static String configFilePath; // 配置文件(含日志配置文件)的全路径

    // 每分钟执行一次计划任务，用于刷新配置文件
    private static ScheduledThreadPoolExecutor scheduler = new
            ScheduledThreadPoolExecutor(3);

    public static void main(String[] args) throws Exception {
        // 启动logback
        initConfigLocation();
        LogbackConfig.init(configFilePath);
        logger = LoggerFactory.getLogger(LogCollectorStarter.class);

        // 打印JVM堆配置信息（init heap和max heap）
        MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // MemoryUsage reports bytes, so integer division by 1024*1024 truncates to whole
        // megabytes. A 268435456-byte init heap prints as 256.
        long Xms = usage.getInit() / (1024 * 1024);
        long Xmm = usage.getMax() / (1024 * 1024);
        logger.info("JVM properties: -Xms" + Xms + "M -Xmm" + Xmm + "M");

        logger.info("system init begin");

        // 载入配置文件
        Config.setDefaultCommonConfigPath(configFilePath);
        Config.getInstance().init();

        // 开启配置文件刷新任务
        scheduler.scheduleWithFixedDelay(new Thread("SocialSpace--ConfigUpdate")
        {
            // The anonymous Thread is used only as a Runnable and is never started, so its name is
            // not applied. The executor runs it one minute after scheduling, then one minute after
            // each run ends.
            public void run()
            {
                Config.getInstance().reloadConfig();

                // 动态打印JVM堆内存空间状态
                Runtime rt = Runtime.getRuntime();
                long free_memory = rt.freeMemory() / (1024 * 1024);
                long total_memory = rt.totalMemory() / (1024 * 1024);
                long max_memory = rt.maxMemory() / (1024 * 1024);
                logger.info("JVM status: free_memory=" + free_memory + "M,total_memory=" +
                        total_memory + "M,max_memory=" + max_memory + "M");
            }
        }, 1, 1, TimeUnit.MINUTES);

        // 测试代码
		Client client = new Client();
		// Client.init must come before sendDataToFlume, which otherwise throws.
		client.init("127.0.0.1",44444);
		for (int i =0;i<10;i++) {
			String data = "hello "+i;
			client.sendDataToFlume(data);
		}
		client.close();

        logger.info("system init end");
    }

    private static void initConfigLocation() {
        if (CommonTools.isWinEnv())
            configFilePath = "f:\\svn\\PlatformSVN\\X-Platform\\LogCollector\\LogCollector_config\\";
        else {
            // 非windows下源码根路径
            String classPath =
                    LogCollectorStarter.class.getProtectionDomain().getCodeSource().getLocation().
                            getPath();
            // The path must split into exactly two parts around the token. For example,
            // "/opt/app/LogCollector/target/classes/" yields "/opt/app/" and "/target/classes/",
            // giving "/opt/app/LogCollector/LogCollector_config/".
            String[] pathArray = classPath.split("LogCollector");
            if (pathArray.length != 2) {
                System.out.println("contextInitialized: load config error,classPath=" +
                        classPath);
                // Logging is not configured yet, so the error goes to stdout and the process
                // exits.
                System.exit(-1);
            }
            configFilePath = pathArray[0] + "LogCollector/LogCollector_config/";
        }
        // 日志系统此时尚未初始化
        System.out.println("config_file_path=" + configFilePath);
    }
}
