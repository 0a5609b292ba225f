/*
 * Holds the process-wide configuration. init parses config.xml from the config directory, records
 * its modification time and runs initConfig, which refreshes RedisService and reads centerId and
 * workerId from the global section. reloadConfig reruns initConfig under initLock whenever the
 * file's modification time differs from the recorded one. lockConfig and unlockConfig let other
 * threads take the same lock, and a counter tracks how many holds are outstanding. If no path is
 * set before init, it is guessed from the classpath root.
 */
package com.obvario.log_collector.config;

import com.obvario.log_collector.service.RedisService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统配置文件管理类
 * 描述：配置文件动态刷新
 * 注意：所有基础组件的配置都写到这里，不分多个文件
 */
public class Config {
    private static Logger logger = LoggerFactory.getLogger(Config.class);
    private static Config instance = new Config();

    private static int centerId = 0; // 中心在一个集群的id
    private static int workerId = 0; // worker在一个中心的id

    private XMLConfiguration config;
    private static final int CONFIG_FILE_REFRESH_DELAY = 1000;
    private static String defaultCommonConfigPath = null; // 需要在启动前设置
    private static long conf_last_modify_time = 0;

    // 用户重刷配置文件时，需要锁住各类线程
    private static final Lock initLock = new ReentrantLock();
    private static boolean isInit = false;
    /**
     * Number of outstanding lockConfig holds. isInit stays true until this returns to zero.
     */
    private static AtomicInteger count = new AtomicInteger();

    public static Config getInstance() {
        return instance;
    }

    public static boolean isIsInit() {
        return isInit;
    }

    public static Lock getInitLock() {
        return initLock;
    }

    /**
     * Each call must be paired with unlockConfig on the same thread, because the ReentrantLock is
     * owned per thread. Nested calls from one thread raise the count.
     */
    public static void lockConfig() {
        Config.initLock.lock();
        isInit = true;
        count.incrementAndGet();
    }

    public static void unlockConfig() {
        // Two nested lockConfig calls give a count of 2. The first unlock leaves 1 with isInit
        // still true, and the second reaches 0 and clears it.
        int useNum = count.decrementAndGet();
        if (useNum == 0) {
            isInit = false;
        }

        Config.initLock.unlock();
    }

    public static void setDefaultCommonConfigPath(String path) {
        defaultCommonConfigPath = path;
    }

    // 推测配置文件路径
    private String speculateCommonConfigPath() {
        String path = null;
        try {
            // The classpath root URL is percent-decoded, so "%20" becomes a space. When
            // "LogCollector" is absent (-1) or at index 0, the classpath root itself is returned.
            // "/opt/app/LogCollector/target/classes/" becomes
            // "/opt/app/LogCollector/LogCollector_config/".
            path = Config.class.getResource("/").getPath();
            path = URLDecoder.decode(path, "UTF-8");

            int position = path.indexOf("LogCollector");
            if (position > 0) { // Linux和Windows路径操作相同
                path = path.substring(0, position);
                path += "LogCollector/LogCollector_config/";
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return path;
    }

    public void init() {
        try {
            // The XMLConfiguration constructor loads the file immediately. A missing or malformed
            // file becomes a RuntimeException, which stops startup.
            loadConfigFile(new XMLConfiguration(getDefaultCommonConfigPath() +
                    "config.xml"));
            // File.lastModified returns 0 for a missing file.
            conf_last_modify_time = new File(getDefaultCommonConfigPath() + "config.xml").
                    lastModified();
            initConfig();
        } catch (ConfigurationException e) {
            throw new RuntimeException("load config.xml error", e);
        }
    }

    public void reloadConfig() {
        String filename = getDefaultCommonConfigPath() + "config.xml";
        // 检查配置文件是否修改
        long time = new File(filename).lastModified();
        // Any difference triggers a reload, including an older timestamp or a file that has
        // disappeared (0).
        if (time != conf_last_modify_time) {
            initLock.lock();
            isInit = true;
            try {
                // Waits a second before reading, giving a write still in progress time to finish.
                Thread.sleep(1000);

                logger.info("-----------------------reload config.xml start.last_modify_time=" +
                        new Date(time));
                // The time is recorded before initConfig, so a failing reload is not retried every
                // minute for the same change.
                conf_last_modify_time = time;
                initConfig();
                logger.info("-----------------------reload config.xml end.");

                //再次获取配置文件修改时间，防止在加载配置文件时进行了修改，造成没有完全修改
                conf_last_modify_time = new File(filename).lastModified();

            } catch (Exception e) {
                logger.error("reloadConfig: reload exception.", e);
            } finally {
                isInit = false;
                // The lock is released even when initConfig throws.
                initLock.unlock();
            }
        }
    }

    private void initConfig() {
        RedisService.initConfig();
        initCenterAndWorkerId();
    }

    private void loadConfigFile(XMLConfiguration config) {
        this.config = config;
        // 每1秒检查一次配置文件变化，在调用reloadConfig时还需检查文件修改时间
        FileChangedReloadingStrategy fileChangeReloading = new FileChangedReloadingStrategy();
        // The delay is in milliseconds. Reads of config after this reload the file once it
        // changes.
        fileChangeReloading.setRefreshDelay(CONFIG_FILE_REFRESH_DELAY);

        config.setReloadingStrategy(fileChangeReloading);
    }

    /**
     * Synchronized so that concurrent first callers guess the path once. The result is cached in
     * the static field.
     */
    private synchronized String getDefaultCommonConfigPath() {
        if (defaultCommonConfigPath == null)
            defaultCommonConfigPath = speculateCommonConfigPath();

        return defaultCommonConfigPath;
    }

    ////////////////////////////// 公共内容，无需区分类 ///////////////////////////////////////////

    private String getGlobalValueByKey(String key) {
        // Uses only the first <global> element. An empty list makes get(0) throw. Missing keys
        // yield "".
        List<HierarchicalConfiguration> pairs = config.configurationsAt("global");
        HierarchicalConfiguration sub = pairs.get(0);

        return sub.getString(key, "");
    }

    public String getRedisByKey(String key) {
        List<HierarchicalConfiguration> pairs = config.configurationsAt("redis");
        HierarchicalConfiguration sub = pairs.get(0);

        // Unlike global lookups, this has no default and returns null for an absent key.
        return sub.getString(key);
    }

    /**
     * The parsed ids replace the static fields on every init and reload.
     */
    private void initCenterAndWorkerId() {
        String str = getGlobalValueByKey("centerId");

        // A blank or missing value gives 0. Non-numeric text throws NumberFormatException.
        if (str != null && !str.equals("")) {
            Config.centerId = Integer.parseInt(str);
        } else {
            Config.centerId = 0;
        }

        str = getGlobalValueByKey("workerId");
        if (str != null && !str.equals("")) {
            Config.workerId = Integer.parseInt(str);
        } else {
            Config.workerId = 0;
        }
    }

    // 测试该类的可靠性用
    public static void main(String[] args) {
        // Computes the guessed path and discards it.
        Config reloader = new Config();

        reloader.speculateCommonConfigPath();

    }
}
