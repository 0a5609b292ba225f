/*
 * Detects a Windows host by a case-insensitive prefix check on os.name.
 */
package com.obvario.log_collector.utils;

/**
 * 通用工具类
 */
public class CommonTools {
    // 是否运行在windows下
    public static boolean isWinEnv() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
