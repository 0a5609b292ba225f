/*
 * Checks how Config loads config.xml and opens the Redis pool, using copies of
 * LogCollector_config/config.xml in a temporary folder. Config is a singleton whose default path
 * is static, so each test sets the path before calling init or reloadConfig. The pool's state is
 * read back through the return codes of RedisService.isExist.
 */
package com.obvario.log_collector.config;

import com.obvario.log_collector.service.RedisService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Mirror isExist's codes: 0 when the key is absent on a working pool, -3 when the call itself
     * fails.
     */
    private static final int NOT_EXIST = 0;
    private static final int EXCEPTION = -3;

    @Test
    public void reloadOpensANewPoolOnlyWhenConfigXmlChanged() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("LogCollector_config/config.xml")), "UTF-8");
        File file = new File(folder.getRoot(), "config.xml");
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        Config.setDefaultCommonConfigPath(folder.getRoot().getPath() + "/");
        Config.getInstance().init();
        assertEquals(NOT_EXIST, RedisService.isExist("lc-test:config"));

        // 指向无人监听的端口
        Files.write(file.toPath(), xml.replace("<port>6379</port>", "<port>1</port>").getBytes("UTF-8"));
        // Pushing the timestamp 5 s ahead makes the rewrite count as a change even if it lands
        // within the same file-time tick as the first write.
        file.setLastModified(file.lastModified() + 5000);
        Config.getInstance().reloadConfig();
        // -3 shows the pool was rebuilt from the edited file.
        assertEquals(EXCEPTION, RedisService.isExist("lc-test:config"));

        // unchanged file: the pool opened by hand stays
        RedisService.init("127.0.0.1", 6379, 10, 10, 1000, 3000, "");
        Config.getInstance().reloadConfig();
        // The file still names port 1, so 0 here shows the reload left the hand-made pool alone.
        assertEquals(NOT_EXIST, RedisService.isExist("lc-test:config"));
    }

    @Test
    public void initStopsWithoutConfigXmlAndTakesMissingIdsAsZero() throws Exception {
        Config.setDefaultCommonConfigPath(folder.getRoot().getPath() + "/");
        try {
            Config.getInstance().init();
            fail("init went on without config.xml");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ConfigurationException);
        }
        String xml = new String(Files.readAllBytes(Paths.get("LogCollector_config/config.xml")), "UTF-8");
        // Removes both id elements; .* cannot cross a line break, so each match stays within its
        // own line.
        xml = xml.replaceAll("<centerId>.*</centerId>|<workerId>.*</workerId>", "");
        Files.write(new File(folder.getRoot(), "config.xml").toPath(), xml.getBytes("UTF-8"));
        Config.getInstance().init();
        assertEquals(NOT_EXIST, RedisService.isExist("lc-test:config"));
    }
}
