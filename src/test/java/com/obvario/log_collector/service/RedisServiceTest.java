/*
 * Runs RedisService against a live Redis, one test per group of commands: keys and expiry,
 * counters, strings and JSON objects, conditional sets, locks, hashes, sorted sets, lists and
 * sets. Before each test clean removes every lc-test: key, so tests share the pool but no data.
 * Several tests pin the sentinels RedisService returns instead of throwing: -1 or false for
 * refused input, -3 for a failed call, null or "" for absent values. The last tests pause the
 * server or set a password on it, and undo that.
 */
package com.obvario.log_collector.service;

import com.obvario.log_collector.config.Config;
import com.obvario.log_collector.service.RedisService.REDIS_SET_SUCCESS_CONDITION;
import com.obvario.log_collector.service.RedisService.REDIS_TIME_UNIT;
import com.obvario.log_collector.utils.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

import static org.junit.Assert.*;

/**
 * RedisService against the redis-server on 127.0.0.1:6379, opened from LogCollector_config/
 * through Config. Every key starts with "lc-test:".
 */
public class RedisServiceTest {
    /**
     * Both keys carry the lc-test: prefix so clean finds them.
     */
    private static final String K = "lc-test:a", K2 = "lc-test:b";

    @BeforeClass
    public static void openPool() {
        Config.setDefaultCommonConfigPath("LogCollector_config/");
        // Opens the shared pool once; the password test calls this again to reopen it afterwards.
        Config.getInstance().init();
    }

    @Before
    public void clean() {
        // try-with-resources hands the connection back to the pool after the cleanup.
        try (Jedis jedis = RedisService.getJedis()) {
            for (String key : jedis.keys("lc-test:*")) {
                jedis.del(key);
            }
        }
    }

    /**
     * Reads the arguments as key, value pairs, so an odd count fails at pairs[i + 1].
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Inclusive on both ends; TTL checks use ranges because a second may pass between the write
     * and the read.
     */
    private static boolean between(long value, long min, long max) {
        return value >= min && value <= max;
    }

    @Test
    public void keysAndExpiry() {
        RedisService.setString(K, "v");
        assertEquals(1, RedisService.isExist(K));
        // Redis reports -1 for a key without expiry and -2, as further down, for a missing key.
        assertEquals(-1, RedisService.ttl(K));
        assertTrue(RedisService.setExpire(K, 100));
        assertTrue(between(RedisService.ttl(K), 1, 100));
        assertTrue(RedisService.setExpireToMidNight(K));
        // A bound of 86400 covers any time of day, since midnight is at most one day away.
        assertTrue(between(RedisService.ttl(K), 0, 86400));
        assertTrue(RedisService.setExpireToMidNight(K2, "w"));
        assertEquals("w", RedisService.getString(K2));
        assertTrue(between(RedisService.ttl(K2), 0, 86400));
        // The count is the EXPIRE reply: 1 when the key exists, 0 when it does not.
        assertEquals(Long.valueOf(1), RedisService.setExpireAndGetCount(K, 50));
        assertEquals(Long.valueOf(0), RedisService.setExpireAndGetCount("lc-test:none", 50));
        assertTrue(RedisService.delete(K));
        assertEquals(0, RedisService.isExist(K));
        assertEquals(-2, RedisService.ttl(K));
        RedisService.setString(K, "v");
        assertTrue(RedisService.delete(Arrays.asList(K, K2)));
        assertEquals(0, RedisService.isExist(K) + RedisService.isExist(K2));
    }

    @Test
    public void counters() {
        // The counter starts from a missing key: 0 + 1 = 1, then 1 + 5 = 6.
        assertEquals(1, RedisService.incNUMAndSetExpire(K, 1, 100));
        assertEquals(6, RedisService.incNUMAndSetExpire(K, 5, 100));
        assertTrue(between(RedisService.ttl(K), 1, 100));
        assertEquals(Long.valueOf(1), RedisService.incNUM(K2, 1));
        assertEquals(Long.valueOf(4), RedisService.incNUM(K2, 3));
        // Unlike incNUMAndSetExpire, incNUM leaves the key without expiry.
        assertEquals(-1, RedisService.ttl(K2));
        assertEquals(Long.valueOf(5), RedisService.incr(K2));
        // 5 - 1 = 4, then 4 - 3 = 1.
        assertEquals(Long.valueOf(4), RedisService.decNUM(K2, 1));
        assertEquals(Long.valueOf(1), RedisService.decNUM(K2, 3));
        // a non-positive step is refused without touching Redis
        assertEquals(-1, RedisService.incNUMAndSetExpire(K, 0, 100));
        assertEquals(Long.valueOf(-1), RedisService.incNUM(K2, 0));
        assertEquals(Long.valueOf(-1), RedisService.decNUM(K2, -2));
        assertEquals("1", RedisService.getString(K2));
    }

    @Test
    public void stringsAndObjects() throws Exception {
        assertTrue(RedisService.setString(K, "v"));
        assertEquals("v", RedisService.getString(K));
        assertTrue(RedisService.setString(K, 100, "v2"));
        assertEquals("v2", RedisService.getStringAndSetExpire(K, 200));
        // The lower bound 101 proves the expiry was raised past the earlier 100, not merely kept.
        assertTrue(between(RedisService.ttl(K), 101, 200));
        assertTrue(RedisService.set(K, "v3", 100));
        assertEquals("v3", RedisService.getString(K));
        // PX counts milliseconds: 100000 ms is 100 s, hence the bound of 100 on the TTL in
        // seconds.
        assertTrue(RedisService.set(K, "v4", REDIS_SET_SUCCESS_CONDITION.XX, REDIS_TIME_UNIT.PX, 100000));
        assertTrue(between(RedisService.ttl(K), 1, 100));

        Map<String, Object> obj = new HashMap<>();
        obj.put("name", "collector");
        obj.put("port", 44444);
        assertTrue(RedisService.setObject(K2, obj));
        // Jackson reads 44444 back as an Integer, so the rebuilt map equals the original.
        assertEquals(obj, RedisService.getObject(K2, HashMap.class));
        assertTrue(RedisService.setObject(K2, 100, obj));
        assertTrue(between(RedisService.ttl(K2), 1, 100));
        assertEquals(Long.valueOf(1), RedisService.hSetObject("lc-test:h", "f", obj));
        // The hash field holds the object as JSON text, decoded here with the same helper.
        assertEquals(obj, JsonUtil.TransToObject(RedisService.hGet("lc-test:h", "f"), HashMap.class));
    }

    @Test
    public void setConditionsRefuse() {
        assertTrue(RedisService.set(K, "a", REDIS_SET_SUCCESS_CONDITION.NX, REDIS_TIME_UNIT.EX, 100));
        // NX refuses an existing key and XX a missing one; neither refusal writes, as the next two
        // reads show.
        assertFalse(RedisService.set(K, "b", REDIS_SET_SUCCESS_CONDITION.NX, REDIS_TIME_UNIT.EX, 100));
        assertFalse(RedisService.set(K2, "b", REDIS_SET_SUCCESS_CONDITION.XX, REDIS_TIME_UNIT.EX, 100));
        assertEquals("a", RedisService.getString(K));
        assertNull(RedisService.getString(K2));
    }

    @Test
    public void emptyKeyAndNullValueSentinels() {
        // An empty or null key gets a fixed answer per method: 0, -1, false, null or "", matching
        // each return type.
        assertEquals(0, RedisService.isExist(""));
        assertEquals(-1, RedisService.incNUMAndSetExpire("", 1, 1));
        assertEquals(Long.valueOf(-1), RedisService.incr(null));
        assertFalse(RedisService.setString("", "v"));
        assertFalse(RedisService.set("", "v", 1));
        assertFalse(RedisService.delete(""));
        assertFalse(RedisService.setExpire("", 1));
        assertEquals(Long.valueOf(-1), RedisService.setExpireAndGetCount("", 1));
        assertNull(RedisService.getObject("", HashMap.class));
        assertNull(RedisService.getMap(""));
        assertEquals("", RedisService.getStringAndSetExpire("", 1));
        // An empty key list counts as a successful delete.
        assertTrue(RedisService.delete(Collections.<String>emptyList()));
        // the stored strings "null" and "nil" read as absent
        RedisService.setString(K, "null");
        RedisService.setString(K2, "nil");
        assertNull(RedisService.getString(K));
        assertNull(RedisService.getObject(K, HashMap.class));
        // getStringAndSetExpire answers such a value with "" rather than null.
        assertEquals("", RedisService.getStringAndSetExpire(K2, 100));
    }

    @Test
    public void nonPositiveTtlRules() {
        RedisService.setString(K, "v");
        // A zero TTL is accepted but applied as no expiry, leaving -1.
        assertTrue(RedisService.setExpire(K, 0));
        assertEquals(-1, RedisService.ttl(K));
        assertEquals(Long.valueOf(1), RedisService.setExpireAndGetCount(K, 0));
        // Here the zero falls back to 60 s; 55 leaves room for seconds that pass before ttl is
        // read.
        assertTrue(between(RedisService.ttl(K), 55, 60));
        RedisService.setString(K2, -5, "v");
        // A negative TTL such as -5 falls back to 60 s as well.
        assertTrue(between(RedisService.ttl(K2), 55, 60));
        RedisService.incNUMAndSetExpire("lc-test:n", 1, 0);
        assertTrue(between(RedisService.ttl("lc-test:n"), 55, 60));
        // set(key, value, seconds) keeps no expiry instead
        RedisService.set(K, "v", 0);
        assertEquals(-1, RedisService.ttl(K));
        // setObject refuses a zero TTL outright with false.
        assertFalse(RedisService.setObject(K2, 0, "v"));
    }

    @Test
    public void distributedLocks() throws Exception {
        assertTrue(RedisService.getDistributedLock(K));
        assertFalse(RedisService.getDistributedLock(K));
        // A TTL within 60 shows the single-argument lock expires after at most 60 s.
        assertTrue(between(RedisService.ttl(K), 1, 60));
        assertTrue(RedisService.releaseDistributedLock(K));
        assertTrue(RedisService.getDistributedLock(K));

        assertTrue(RedisService.getDistributedLock(K2, "me", 100));
        // A TTL above 60 shows the given 100 s replaced that default.
        assertTrue(between(RedisService.ttl(K2), 61, 100));
        assertFalse(RedisService.getDistributedLock(K2, "you"));
        // tryGetDistributedLock also fails while another owner holds the key.
        assertFalse(RedisService.tryGetDistributedLock(K2, "you", 2, 10, false, 60));
        assertTrue(RedisService.releaseDistributedLock(K2, "me"));
        // Once the owner releases, another owner can take the lock.
        assertTrue(RedisService.tryGetDistributedLock(K2, "you"));
        assertTrue(RedisService.getDistributedLock("lc-test:c", "me"));
    }

    @Test
    public void lockOwnerAndLostTtl() {
        RedisService.getDistributedLock(K, "me");
        // Release checks the stored owner: "you" cannot free a lock held by "me", and the value
        // stays.
        assertFalse(RedisService.releaseDistributedLock(K, "you"));
        assertEquals("me", RedisService.getString(K));
        // an INCR lock key left without TTL gets one again
        RedisService.setString(K2, "1");
        // The existing key counts as a held lock, so the call fails but still restores a TTL of at
        // most 60 s.
        assertFalse(RedisService.getDistributedLock(K2));
        assertTrue(between(RedisService.ttl(K2), 1, 60));
    }

    @Test
    public void hashes() {
        String h = "lc-test:h";
        assertTrue(RedisService.setMap(h, map("a", "1", "b", "2")));
        assertEquals(map("a", "1", "b", "2"), RedisService.getMap(h));
        assertTrue(RedisService.setMap(h, "c", "3"));
        assertEquals("3", RedisService.getMap(h, "c"));
        assertTrue(RedisService.deleteMapKey(h, "c"));
        assertEquals("1", RedisService.hGet(h, "a"));
        assertEquals(map("a", "1", "b", "2"), RedisService.hgetAll(h));
        // Compared as sets, since hvlas gives no defined order.
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), new HashSet<>(RedisService.hvlas(h)));
        assertEquals(Long.valueOf(1), RedisService.hSet(h, "d", "4"));
        assertEquals("OK", RedisService.hmset(h, map("e", "5")));
        assertEquals(Long.valueOf(1), RedisService.hDel(h, "e"));
        // Fields a, b and d remain: c and e were deleted.
        assertEquals(Long.valueOf(3), RedisService.hlen(h));
        assertTrue(RedisService.hexist(h, "d"));
        // hsetnx returns 0 for the existing field d, leaving it, and 1 for the new field f.
        assertEquals(Long.valueOf(0), RedisService.hsetnx(h, "d", "x"));
        assertEquals(Long.valueOf(1), RedisService.hsetnx(h, "f", "6"));
        // 1 + 2 = 3.
        assertEquals(Long.valueOf(3), RedisService.hincrBy(h, "a", 2));
    }

    @Test
    public void sortedSets() throws Exception {
        String z = "lc-test:z";
        assertTrue(RedisService.setSortedSet(z, 1, "a"));
        RedisService.zadd(z, 2.0, "b");
        // Scores may come as double, long, int or Date; members given as Long come back as the
        // strings "4" and "5".
        RedisService.zadd(z, 3L, "c");
        RedisService.zadd(z, 4, Long.valueOf(4));
        RedisService.zadd(z, new Date(5), Long.valueOf(5));
        assertEquals(1, RedisService.zadd(z, Collections.singletonMap("6", 6.0)));
        assertEquals(Arrays.asList("a", "b", "c", "4", "5", "6"), Arrays.asList(RedisService.zrange(z, 0, -1).toArray()));
        assertEquals("6", RedisService.zrangeOne(z, -1));
        // The long overload selects by rank, 1 to 2, and the double overload by score, 2.0 to 3.0;
        // both give b and c.
        assertEquals("[b, c]", RedisService.getSortedSet(z, 1L, 2L).toString());
        assertEquals("[b, c]", RedisService.getSortedSet(z, 2.0, 3.0).toString());
        assertEquals("[b, c]", RedisService.zrangeByScore(z, 2.0, 3.0).toString());
        // "(2" excludes score 2, leaving c at 3 and 4 at 4.
        assertEquals("[c, 4]", RedisService.zrangeByScore(z, "(2", "4").toString());
        assertEquals("[6, 5]", RedisService.zrevrangeByScore(z, "5", "6").toString());
        // Descending from 5, offset 0 and count 2 keep the two highest scores, 5 and 4.
        assertEquals("[5, 4]", RedisService.zrevrangeByScore(z, "0", "5", 0, 2).toString());
        assertEquals("[c, b]", RedisService.zrevrangeByScore(z, 2.0, 3.0).toString());
        assertEquals("b", RedisService.zrangeByScoreWithScores(z, "2", "3", 0, 10).iterator().next().getElement());
        assertEquals(3.0, RedisService.zrevrangeByScoreWithScores(z, "2", "3", 0, 10).iterator().next().getScore(), 0);
        assertEquals(1.0, RedisService.zrangeWithScore(z, 0, 0).iterator().next().getScore(), 0);
        assertEquals("6", RedisService.zrevrangeWithScore(z, 0, 0).iterator().next().getElement());
        assertEquals("[6, 5]", RedisService.zrevrange(z, 0, 1).toString());
        assertEquals("5", RedisService.zrevrangeWithScores(z, 1, 1).iterator().next().getElement());
        assertEquals(3, RedisService.zcount(z, 1.0, 3.0));
        assertEquals(Long.valueOf(2), RedisService.zrank(z, "c"));
        // With six members the reverse rank is 6 - 1 - 2 = 3.
        assertEquals(Long.valueOf(3), RedisService.zrevrank(z, "c"));
        assertEquals(Long.valueOf(6), RedisService.zcard(z));
        // a moves from score 1 to 11 and becomes the highest member.
        assertEquals(Double.valueOf(11), RedisService.zincrby(z, 10, "a"));
        assertEquals(Double.valueOf(11), RedisService.zscore(z, "a"));
        // members come back in rank order
        assertEquals("[b, c, 4, 5, 6]", RedisService.multiZrange(z, new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4, 99))).toString());
        assertEquals("[a, 6, 5, 4, c, b]", RedisService.multiZrevrange(z, new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4, 5))).toString());

        assertEquals(1, RedisService.zrem(z, "4"));
        assertEquals(2, RedisService.zrem(z, new String[] {"5", "6"}));
        // Left are a at 11, b and c; b goes by member and c by its score 3.0.
        assertTrue(RedisService.deleteSortedSet(z, "b"));
        assertTrue(RedisService.deleteSortedSet(z, 3.0, 3.0));
        // Only a, at 11, remains within 0 to 100.
        assertEquals(1, RedisService.zremrangeByScore(z, 0.0, 100.0));
        RedisService.zadd(z, 1.0, "x");
        // Ranks 0 to -1 cover the whole set, here the single member x.
        assertEquals(1, RedisService.zremrangeByRank(z, 0, -1));
        assertEquals(Long.valueOf(0), RedisService.zcard(z));
    }

    @Test
    public void scoreBoundsOpenAndSwapped() throws Exception {
        String z = "lc-test:z";
        RedisService.zadd(z, -5.0, "low");
        RedisService.zadd(z, 5.0, "high");
        // empty and null bounds are open; zrevrangeByScore takes min before max
        assertEquals("[low, high]", RedisService.zrangeByScore(z, "", null).toString());
        assertEquals("[high, low]", RedisService.zrevrangeByScore(z, null, "").toString());
        assertEquals("[high]", RedisService.zrevrangeByScore(z, "0", "").toString());
        assertEquals("low", RedisService.zrevrangeByScoreWithScores(z, "", "0", 0, 5).iterator().next().getElement());
        assertEquals("high", RedisService.zrangeByScoreWithScores(z, "0", "", 0, 5).iterator().next().getElement());
        // Double.MIN_VALUE and Double.MAX_VALUE stand for -inf and +inf
        assertEquals("[low, high]", RedisService.zrangeByScore(z, Double.MIN_VALUE, Double.MAX_VALUE).toString());
        assertEquals(2, RedisService.zcount(z, Double.MIN_VALUE, Double.MAX_VALUE));
    }

    @Test
    public void lists() throws Exception {
        String l = "lc-test:l";
        assertEquals(1, RedisService.rpush(l, "a"));
        // rpush returns the list length after the push: 1, then 1 + 2 = 3.
        assertEquals(3, RedisService.rpush(l, new String[] {"b", "c"}));
        assertEquals(4, RedisService.rpush(l, Arrays.asList("d")));
        // The numbers are stored as strings, read back below as "5" and "6".
        assertEquals(6, RedisService.rpushObj(l, Arrays.asList(5, 6)));
        assertEquals(7, RedisService.lpush(l, "z"));
        assertEquals(7, RedisService.llen(l));
        assertEquals(Arrays.asList("z", "a"), RedisService.getList(l, 0, 1));
        assertEquals(Arrays.asList("5", "6"), RedisService.lrange(l, -2, -1));
        assertEquals("z", RedisService.lpop(l));
        assertEquals("6", RedisService.rpop(l));
        // Count 0 removes every "5"; there is one.
        assertEquals(1, RedisService.lrem(l, "5", 0));
        assertEquals(Arrays.asList("a", "b", "c", "d"), RedisService.lrange(l, 0, -1));
        assertNull(RedisService.rpop("lc-test:none"));
        assertNull(RedisService.lpop("lc-test:none"));
    }

    @Test
    public void multiLpopTrimsUpToEnd() throws Exception {
        String l = "lc-test:l";
        RedisService.rpush(l, new String[] {"a", "b", "c", "d"});
        // everything up to end goes, including what lies before start
        assertEquals(Arrays.asList("b", "c"), RedisService.multiLpop(l, 1, 2));
        assertEquals(Arrays.asList("d"), RedisService.lrange(l, 0, -1));
        // end -1 returns all and keeps all
        assertEquals(Arrays.asList("d"), RedisService.multiLpop(l, 0, -1));
        assertEquals(1, RedisService.llen(l));
        // A missing list gives an empty result, not null.
        assertTrue(RedisService.multiLpop("lc-test:none", 0, 5).isEmpty());
    }

    @Test
    public void sets() {
        String s = "lc-test:s";
        assertEquals(1, RedisService.sadd(s, "a"));
        // Returns 1 for the new member and sets the TTL on the whole set.
        assertEquals(1, RedisService.saddAndExpire(s, "b", 100));
        assertTrue(between(RedisService.ttl(s), 1, 100));
        assertTrue(RedisService.sismember(s, "a"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), RedisService.smembers(s));
        assertEquals(1, RedisService.srem(s, "a"));
        // spop returns b because it is the only member left.
        assertEquals("b", RedisService.spop(s));
        assertFalse(RedisService.sismember(s, "b"));
    }

    @Test
    public void timedOutConnectionIsNotReused() throws Exception {
        RedisService.setString(K, "v");
        try (Socket socket = new Socket("127.0.0.1", 6379)) {
            // Redis holds every reply for 2.5 s, past the pool's 2 s read timeout
            socket.getOutputStream().write("CLIENT PAUSE 2500\r\n".getBytes("UTF-8"));
            // Waiting for the first byte of the reply makes sure the pause is in force before the
            // socket closes.
            socket.getInputStream().read();
        }
        // -3 is the sentinel for a failed call, here the read timeout.
        assertEquals(-3, RedisService.isExist(K));
        // One more second carries past the 2.5 s pause, so Redis answers again.
        Thread.sleep(1000);
        // the late reply to the timed-out EXISTS is not read as this one's
        assertEquals(0, RedisService.isExist("lc-test:none"));
    }

    @Test
    public void rawConnection() {
        Jedis jedis = RedisService.getJedis();
        jedis.set(K, "raw");
        // closeResource returns the borrowed connection and accepts null without throwing.
        RedisService.closeResource(jedis, true);
        RedisService.closeResource(null, true);
        assertEquals("raw", RedisService.getString(K));
    }

    @Test
    public void mainRunsAgainstRedisHostWithItsPassword() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (Jedis jedis = RedisService.getJedis()) {
            // Sets a server password that main must supply for its commands to succeed.
            jedis.configSet("requirepass", "<REDIS_PASSWORD>");
        }
        try {
            System.setProperty("redis.host", "127.0.0.1");
            System.setOut(new PrintStream(printed, true));
            RedisService.main(new String[0]);
        } finally {
            System.setOut(out);
            try (Jedis jedis = RedisService.getJedis()) {
                // Clears the password again and reopens the pool so later tests run unaffected.
                jedis.configSet("requirepass", "");
            }
            openPool();
        }
        assertTrue(printed.toString().endsWith("0\nnull\n"));
    }
}
