/*
 * Wraps one static Jedis connection pool with static helpers for Redis strings, counters,
 * expirations, hashes, lists, sets, sorted sets and two kinds of distributed lock. initConfig or
 * init must run before any other call, because every helper borrows its connection from jedisPool,
 * which stays null until then. Each helper borrows one pooled connection and issues a single
 * command, a MULTI transaction, a pipeline or a Lua script. It then closes the connection in a
 * finally or try-with-resources block, which hands it back to the pool. Many helpers catch
 * exceptions, log them and return a sentinel such as -1, -3, false or null, while the others let
 * Jedis exceptions reach the caller.
 */
package com.obvario.log_collector.service;

import com.obvario.log_collector.config.Config;
import com.obvario.log_collector.utils.JsonUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisService
{
    private static Logger logger = LoggerFactory.getLogger(RedisService.class);
    /**
     * Default lifetime in seconds, used by incNUMAndSetExpire, setString(key, seconds, value) and
     * setExpireAndGetCount when the caller passes zero or a negative expiry.
     */
    private static int default_expire_time = 60;
    /**
     * Shared by every helper; assigned only by init, so it is null until initialization runs and
     * is replaced wholesale if init is called again.
     */
    private static JedisPool jedisPool = null;
    /**
     * Three-way result codes of isExist; Status_Exception is also the failure value of ttl, where
     * it stays distinct from the -2 and -1 that Redis TTL itself can return.
     */
    private final static int Status_Exist = 1;
    private final static int Status_NotExist = 0;
    private final static int Status_Exception = -3;

    /**
     * Redis infinite score bounds, substituted for open or sentinel ends in the score-range
     * queries so that an omitted bound covers the whole set.
     */
    private final static String MAX_VAL = "+inf";
    private final static String MIN_VAL = "-inf";

    // 1分钟 锁定时间到
    private final static int LOCK_EXPIRED_TIME = 60;
    // sucess
    private static final String SET_SUCCESS = "OK";
    // 以秒为单位
    private static final String SET_WITH_EXPIRE_TIME = "EX";
    /**
     * The compare-and-delete script returns the DEL count, which eval hands back as a Long, so the
     * comparison must use a Long constant: an Integer 1 would never be equal to it.
     */
    private static final Long RELEASE_SUCCESS = 1L;


    /**
     * Expiry unit tokens for SET: each constant's sign is the literal option word sent to Redis,
     * EX for seconds and PX for milliseconds.
     */
    public enum REDIS_TIME_UNIT {
        // 秒
        EX("EX"),
        // 毫秒
        PX("PX");

        /**
         * Public and mutable, but set only by the constructor and read by the set helpers as the
         * raw option string.
         */
        public String sign;

        REDIS_TIME_UNIT(String sign) {
            this.sign = sign;
        }
    }

    /**
     * Write conditions for SET: NX writes only when the key is absent and XX only when it already
     * exists; sign is the option word sent to Redis.
     */
    public enum REDIS_SET_SUCCESS_CONDITION{
        // 不存在
        NX("NX"),
        // 存在
        XX("XX");

        public String sign;

        REDIS_SET_SUCCESS_CONDITION(String sign) {
            this.sign = sign;
        }
    }

    /**
     * 初始化Redis配置
     */
    public static void initConfig()
    {
        // Every entry is read as a string and parsed, so a missing or non-numeric numeric setting
        // throws NumberFormatException here, before any pool is built.
        int isopen = Integer.parseInt(Config.getInstance().getRedisByKey("isopen"));
        String host = Config.getInstance().getRedisByKey("host");
        int port = Integer.parseInt(Config.getInstance().getRedisByKey("port"));
        int maxactive = Integer.parseInt(Config.getInstance().getRedisByKey("maxactive"));
        int maxidle = Integer.parseInt(Config.getInstance().getRedisByKey("maxidle"));
        int maxwait = Integer.parseInt(Config.getInstance().getRedisByKey("maxwait"));
        int timeout = Integer.parseInt(Config.getInstance().getRedisByKey("timeout"));
        String password = Config.getInstance().getRedisByKey("password");
        // Only an isopen value of 1 creates the pool; any other value leaves jedisPool null, so
        // later helpers fail when they borrow a connection, and most of them report that as their
        // error sentinel.
        if (isopen == 1) {
            init(host, port, maxactive, maxidle, maxwait, timeout, password);
        }
    }

    /**
     * 创建Redis连接池
     */
    public static void init(String host, int port, int maxActive, int maxIdle, int maxWait, int timeout,
                            String password)
    {
        // maxActive caps all connections the pool hands out, maxIdle caps those kept open while
        // idle, and maxWait is how many milliseconds getResource blocks for a free connection
        // before failing.
        JedisPoolConfig config = new JedisPoolConfig();
        
        config.setMaxTotal(maxActive);
        config.setMaxIdle(maxIdle);
        config.setMaxWaitMillis(maxWait);
        // With no password the shorter constructor is used, so the timeout argument is applied
        // only on the password branch.
        if (password == null || password.equals("")) {
            jedisPool = new JedisPool(config, host, port);
        }
        else {
            jedisPool = new JedisPool(config, host, port, timeout, password);
        }
        // The password is masked in the log while every other setting is written out in clear.
        logger.info("initConfig:host=" + host + ",port=" + port + ",maxIdle=" + maxIdle + ",maxActive=" + maxActive
                + ",maxWait=" + maxWait + ",timeout=" + timeout + ",password=******");

    }

    /**
     * 判断指定Key是否存在
     * @param key 待检测的key
     * @return 0  not exist
     *         1  exist
     *         -3 exception
     */
    public static int isExist(String key)
    {
        // A null or empty key is reported as absent without contacting Redis.
        if (key == null || key.length() == 0)
        {
            return Status_NotExist;
        }

        Jedis jedis = null;
        try {
            int isExist = Status_NotExist;
            jedis = jedisPool.getResource();
            // EXISTS maps to 1 or 0 here, so the int result is 1 for present, 0 for absent and -3
            // only when the call throws.
            if (!jedis.exists(key))
            {
                isExist = Status_NotExist;
            }
            else isExist = Status_Exist;

            return isExist;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return Status_Exception;
        }
        finally {
            // close on a pooled Jedis returns it to jedisPool rather than dropping the socket, so
            // each borrow is paired with this call.
            if(jedis != null) jedis.close();
        }
    }

    /**
     * 获取key剩余存活时间
     * @param key key
     * @return 秒
     */
    public static long ttl(String key) {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            // Redis replies -2 for a missing key and -1 for a key with no expiry; a client failure
            // comes back as -3, so the caller can tell the three negative cases apart.
            return jedis.ttl(key);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return Status_Exception;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Increments a counter and refreshes its lifetime together, returning the value after the
     * increment; a null or empty key, or a num below 1, returns -1 without contacting Redis.
     */
    public static long incNUMAndSetExpire(String key, int num, int expiretime){
        if (key == null || key.length() == 0){
            return -1;
        }
        Jedis jedis = null;
        // Zero or negative expiry falls back to 60 seconds, so the counter always gets some
        // lifetime.
        if(expiretime <= 0){
            expiretime = default_expire_time;
        }
        // A step of 1 uses INCR and larger steps use INCRBY; both branches queue the same pair of
        // commands and differ only in the increment command.
        if (num == 1){
            try {
                jedis = jedisPool.getResource();
                // MULTI queues INCR and EXPIRE so Redis runs them back to back, and each call
                // pushes the expiry forward: calls at t=0 and t=50 with 60 seconds keep the key
                // until t=110.
                Transaction tx = jedis.multi();
                Response<Long> retNum = tx.incr(key);
                tx.expire(key,expiretime);
                tx.exec();
                // A Response from a transaction holds its value only after exec has run, which is
                // why exec is called before get.
                return  retNum.get();
            } catch (Exception e) {
                logger.error("redis access exception", e);
                return -1;
            }
            finally {
                if(jedis != null) jedis.close();
            }
        } else if(num > 1) {
            try {
                jedis = jedisPool.getResource();
                Transaction tx = jedis.multi();
                Response<Long> retNum = tx.incrBy(key,num);
                tx.expire(key,expiretime);
                tx.exec();
                return  retNum.get();
            } catch (Exception e) {
                logger.error("redis access exception", e);
                return -1;
            }
            finally {
                if(jedis != null) jedis.close();
            }
        }else {

            return -1;
        }
    }
    /**
     * Same step rules as incNUMAndSetExpire but without any expiry, so a counter created here
     * lives until something else expires or deletes it.
     */
    public static Long incNUM(String key, int num)
    {
        if (key == null || key.length() == 0)
        {
            return -1l;
        }

        Jedis jedis = null;
        if (num == 1)
        {
            try {
                jedis = jedisPool.getResource();
                // INCR on a missing key starts from 0, so the first call returns 1.
                return jedis.incr(key);
            } catch (Exception e) {
                logger.error("redis access exception", e);
                return -1l;
            }
            finally {
                if(jedis != null) jedis.close();
            }
        }
        else if (num > 1)
        {
            try {
                jedis = jedisPool.getResource();
                return jedis.incrBy(key, num);
            } catch (Exception e) {
                logger.error("redis access exception", e);
                return -1l;
            }
            finally {
                if(jedis != null) jedis.close();
            }
        }
        else return -1l;
    }

    /**
     * Single-step increment with the same empty-key check; -1 signals both a rejected key and a
     * failed call.
     */
    public static Long incr(String key)
    {
        if (key == null || key.length() == 0)
        {
            return -1l;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.incr(key);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return -1l;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Mirror of incNUM using DECR and DECRBY; num must be at least 1, so a negative num is not
     * turned into an increment.
     */
    public static Long decNUM(String key, int num)
    {
        if (key == null || key.length() == 0)
        {
            return -1l;
        }

        Jedis jedis = null;
        if (num == 1)
        {

            try {
                jedis = jedisPool.getResource();
                return jedis.decr(key);
            } catch (Exception e) {
                logger.error("redis access exception", e);
                return -1l;
            }
            finally {
                if(jedis != null) jedis.close();
            }
        }
        else if (num > 1)
        {
            try {
                jedis = jedisPool.getResource();
                return jedis.decrBy(key, num);
            } catch (Exception e) {

                logger.error("redis access exception", e);
                return -1l;
            }
            finally {
                if(jedis != null) jedis.close();
            }
        }
        else return -1l;
    }

    /**
     * Stores value as JSON with a lifetime; seconds is passed to SETEX unchanged, so a
     * non-positive value makes Redis reject the command and the method logs and returns false.
     */
    public static boolean setObject(String key, int seconds, Object value)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();

            // Serialization happens after the connection is borrowed, so a JsonUtil failure is
            // caught by the same handler and reported as false.
            String json = JsonUtil.TransToJson(value);
            jedis.setex(key, seconds, json);
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Stores value as JSON with no lifetime; a plain SET replaces both the value and any expiry
     * the key had.
     */
    public static boolean setObject(String key, Object value)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();

            String json = JsonUtil.TransToJson(value);
            jedis.set(key, json);
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Reads through getString, so a missing key and the stored texts "null" and "nil" all come
     * back as null, and cls tells JsonUtil which type to build.
     */
    public static Object getObject(String key, Class<?> cls)
    {
        if (key == null || key.length() == 0)
        {
            return null;
        }

        Object result = null;
        try {
            String json = getString(key);
            if (json == null || json.equals(""))
            {
                return null;
            }
            else
            {
                result = JsonUtil.TransToObject(json, cls);
            }
        } catch (Exception e) {
            logger.error("redis access exception", e);
        }
        return result;
    }

    /**
     * Plain SET without expiry; a null value is handed to Jedis as is and any resulting exception
     * becomes false.
     */
    public static boolean setString(String key, String value)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();

            jedis.set(key, value);
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Conditional write with expiry in one SET command, so the condition check and the lifetime
     * apply atomically; exceptions from Redis are not caught and reach the caller.
     */
    public static boolean set(String key, String value
            , REDIS_SET_SUCCESS_CONDITION condition
            , REDIS_TIME_UNIT timeUnit
            , long time) {

        if (key == null || key.length() == 0) {
            return false;
        }

        // Try-with-resources returns the connection to the pool even when set throws.
        try (Jedis jedis = jedisPool.getResource()) {
            String res = jedis.set(key, value, condition.sign, timeUnit.sign, time);
            // NX/XX 条件不满足时返回 null
            if (SET_SUCCESS.equals(res)) {
                return true;
            }
            return false;
        }
    }

    /**
     * A positive seconds writes with SETEX and any other value writes with plain SET and no
     * expiry, unlike setString(key, seconds, value), which substitutes 60 seconds; exceptions
     * propagate.
     */
    public static boolean set(String key, String value, int seconds) {

        if (key == null || key.length() == 0) {
            return false;
        }

        try (Jedis jedis = jedisPool.getResource()) {
            String res = null;
            if (seconds > 0) {
                res = jedis.setex(key, seconds, value);
            } else {
                res = jedis.set(key, value);
            }
            // SETEX and SET reply with the literal "OK" on success, which maps to true.
            if (res.equals(SET_SUCCESS)) {
                return true;
            }
            return false;

        }
    }

    /**
     * A non-positive seconds is replaced by 60 before SETEX, so every value written here expires.
     */
    public static boolean setString(String key, int seconds, String value)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        if(seconds <= 0){
            seconds = default_expire_time;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();

            jedis.setex(key, seconds, value);
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * No catch block: a connection or command failure propagates, which getObject relies on to log
     * and return null.
     */
    public static String getString(String key)
    {
        if (key == null || key.length() == 0)
        {
            return null;
        }

        Jedis jedis = null;
        String json = "";
        try {
            jedis = jedisPool.getResource();
            json = jedis.get(key);
        } finally {
            if(jedis != null) jedis.close();
        }

        // The literal texts "null" and "nil" are treated like a missing key, so a JSON-serialized
        // null stored with setObject reads back as null.
        if(json == null || "null".equals(json) || "nil".equals(json))
        {
            return null;
        }
        return json;
    }

    /**
     * Reads a string and resets its lifetime in one round trip; unlike getString it returns "" for
     * a missing key, an empty key and a failure.
     */
    public static String getStringAndSetExpire(String key, int seconds)
    {
        if (key == null || key.length() == 0)
        {
            return "";
        }

        Jedis jedis = null;
        String json = "";
        try {
            jedis = jedisPool.getResource();

            // In the pipeline GET is sent before EXPIRE, so a non-positive seconds, which makes
            // Redis delete the key, still returns the old value first.
            Pipeline pipeline = jedis.pipelined();
            Response<String> res = pipeline.get(key);
            pipeline.expire(key, seconds);
            // sync sends both commands and waits for their replies; res.get is only valid after
            // this.
            pipeline.sync();
            json = res.get();
            if(json == null || "null".equals(json) || "nil".equals(json))
            {
                return "";
            }
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return "";
        }
        finally {
            if(jedis != null) jedis.close();
        }

        return json;
    }

    /**
     * Returns true whether or not the key existed, because the DEL count is ignored; Redis errors
     * propagate.
     */
    public static boolean delete(String key)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }

        try (Jedis jedis = jedisPool.getResource()){
            jedis.del(key);
            return true;
        }
    }

    /**
     * A null or empty list is treated as nothing to delete and returns true without borrowing a
     * connection.
     */
    public static boolean delete(List<String> keyList)
    {
        if (keyList == null || keyList.size() == 0)
        {
            return true;
        }

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();

            // One DEL per key is queued and all are sent together; sync waits for every reply so a
            // failure surfaces before the method returns true.
            Pipeline pipeline = jedis.pipelined();
            for (String key: keyList)
            {
                pipeline.del(key);
            }

            pipeline.sync();
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        } finally {

            if(jedis != null) jedis.close();
        }

        return true;
    }

    /**
     * Zero or negative expireTime returns true without touching the key, so it can't be used to
     * remove an expiry; the EXPIRE reply is ignored, so a missing key also returns true.
     */
    public static boolean setExpire(String key, int expireTime)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        if (expireTime <= 0)
        {
            return true;
        }

        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            jedis.expire(key, expireTime);
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Sets the key to expire at the last millisecond of the current day in the JVM's default time
     * zone; called at 08:00:00.000 it expires 16 hours minus one millisecond later.
     */
    public static boolean setExpireToMidNight(String key)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,23);//时
        cal.set(Calendar.MINUTE,59);//分
        cal.set(Calendar.SECOND,59);//秒
        cal.set(Calendar.MILLISECOND, 999);
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            // PEXPIREAT takes an absolute time in epoch milliseconds, so the calendar's time is
            // sent rather than a duration.
            jedis.pexpireAt(key, cal.getTime().getTime());
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Writes the value and then applies the same end-of-day expiry, using two separate commands,
     * so between them the key briefly exists without an expiry.
     */
    public static boolean setExpireToMidNight(String key, String value)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,23);//时
        cal.set(Calendar.MINUTE,59);//分
        cal.set(Calendar.SECOND,59);//秒
        cal.set(Calendar.MILLISECOND, 999);
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            // SET clears any previous lifetime, so PEXPIREAT must come after it to stick.
            jedis.set(key, value);
            jedis.pexpireAt(key, cal.getTime().getTime());
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Returns the EXPIRE reply itself, 1 when the lifetime was set and 0 when the key does not
     * exist, with -1 for an empty key or a failure; non-positive expiry becomes 60 seconds.
     */
    public static Long setExpireAndGetCount(String key, int expireTime)
    {
        if (key == null || key.length() == 0)
        {
            return -1l;
        }
        if (expireTime <= 0)
        {
            expireTime = default_expire_time;
        }

        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.expire(key, expireTime);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return -1l;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * 分布式锁
     * @param key
     * @return true 拿到锁标识，false失败
     */
    public static boolean getDistributedLock(String key)
    {

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();

            // Counter-based lock: the first INCR on an absent key returns 1 and wins; every later
            // caller sees 2, 3 and so on until the key expires or releaseDistributedLock(key)
            // deletes it.
            long num = jedis.incr(key);
            if (num == 1)
            {
                //设置key过期时间
                jedis.expire(key, LOCK_EXPIRED_TIME);
                return true;
            }
            else
            {
                // INCR and EXPIRE are separate calls, so a key can exist with no expiry (TTL -1);
                // re-arming it here stops the lock from being held forever, and for an already
                // vanished key (TTL -2) EXPIRE simply does nothing.
                Long ttl = jedis.ttl(key);
                if (ttl == null || ttl < 0)
                {
                    //ttl值异常，重设ttl
                    jedis.expire(key, LOCK_EXPIRED_TIME);
                }
                return false;
            }

        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally {
            if(jedis != null) {
                jedis.close();
            }
        }


    }

    /**
     * 设置分布式锁
     * @param lockKey 锁的key
     * @param requestId 唯一ID
     * @return
     */
    public static boolean getDistributedLock(String lockKey, String requestId) {
       // Owner-tagged lock with the default 60-second lifetime; see the three-argument overload.
       return getDistributedLock(lockKey, requestId, LOCK_EXPIRED_TIME);
    }

    public static boolean tryGetDistributedLock(String lockKey, String requestId
            ) throws InterruptedException {

        // Defaults to 4 attempts starting at a 100 ms pause that doubles each time, and a
        // 60-second lock lifetime.
        return tryGetDistributedLock(lockKey, requestId, 4, 100, true, LOCK_EXPIRED_TIME);
    }

    /**
     * 尝试获取分布式锁
     * @param lockKey
     * @param requestId
     * @param retryCount
     * @param retrySleepMillis
     * @return
     */
    public static boolean tryGetDistributedLock(String lockKey, String requestId, int retryCount, long retrySleepMillis, boolean isDoubleSleepTime, int expiredSec) throws InterruptedException {

        // Each failed attempt sleeps before the next one, including the last one: with 4 attempts,
        // 100 ms and doubling, the sleeps are 100, 200, 400 and 800 ms, about 1.5 seconds before
        // false.
        for (int i = 0; i < retryCount; i++) {
            boolean isLocked = getDistributedLock(lockKey, requestId, expiredSec);
            if (isLocked) {
                return true;
            }
            if (isDoubleSleepTime) {
                // 2 to the power i grows the pause per attempt; the double result is cast back to
                // whole milliseconds.
                Thread.sleep((long) (retrySleepMillis * Math.pow(2, i) ));
            } else {
                Thread.sleep(retrySleepMillis);
            }
        }

        return false;
    }

    /**
     * 设置分布式锁
     * @param lockKey 锁的key
     * @param requestId 唯一ID
     * @param seconds 过期时间(s)
     * @return true拿到锁，false失败
     */
    public static boolean getDistributedLock(String lockKey, String requestId, int seconds) {

        // SET with NX and EX takes the lock and gives it a lifetime in one atomic command, and
        // storing requestId as the value lets the two-argument release delete only a lock that
        // this caller holds; Redis errors propagate.
        Jedis jedis = null;
        try {
          jedis = jedisPool.getResource();
          String result = jedis.set(lockKey, requestId,
                  REDIS_SET_SUCCESS_CONDITION.NX.sign, REDIS_TIME_UNIT.EX.sign, seconds);
          // When NX fails because the key already exists, Redis replies nil, so only an "OK" reply
          // counts as acquired.
          if (SET_SUCCESS.equals(result)) {
              return true;
          }
          return false;
        } finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Deletes the lock key whoever holds it; this pairs with the INCR-based lock, whose value
     * carries no owner.
     */
    public static boolean releaseDistributedLock(String key)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            jedis.del(key);
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally
        {
            if(jedis != null) {
                jedis.close();
            }
        }
    }

    public static boolean releaseDistributedLock(String lockKey, String requestId) {

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            // The script compares and deletes inside Redis as one step, so a lock that expired and
            // was taken by another requestId is never deleted by the former holder; it returns 1
            // when deleted and 0 otherwise.
            String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
            Object result = jedis.eval(script, Collections.singletonList(lockKey),
                    Collections.singletonList(requestId));
            if (RELEASE_SUCCESS.equals(result)) {
                return true;
            }
            return false;
        } finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Writes every entry of map into the hash with HMSET, adding new fields and overwriting
     * existing ones while leaving other fields in place.
     */
    public static boolean setMap(String key, Map<String, String> map)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            jedis.hmset(key, map);
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * HGETALL on a missing key gives an empty map, so null here means an empty key or a failed
     * call.
     */
    public static Map<String, String> getMap(String key)
    {
        if (key == null || key.length() == 0)
        {
            return null;
        }

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.hgetAll(key);
        }
        catch (Exception e) {
            logger.error("redis access exception", e);
            return null;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Sets one hash field; the HSET reply saying whether the field was new is dropped.
     */
    public static boolean setMap(String key, String mapKey, String mapValue)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            jedis.hset(key, mapKey, mapValue);
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Returns null for an empty key, a missing hash or field, or a failure.
     */
    public static String getMap(String key, String mapKey)
    {
        if (key == null || key.length() == 0)
        {
            return null;
        }

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.hget(key, mapKey);
        }
        catch (Exception e) {
            logger.error("redis access exception", e);
            return null;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Removes one field; true even when the field or hash did not exist.
     */
    public static boolean deleteMapKey(String key, String mapKey)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            jedis.hdel(key, mapKey);
            return true;
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * ZADD inserts member or, if it is already present, replaces its score; the reply is
     * discarded.
     */
    public static boolean setSortedSet(String key, double score, String member)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            jedis.zadd(key, score, member);
            return true;
        }
        catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Members by rank, both ends inclusive and in ascending score order; negative ranks count from
     * the end, so 0 and -1 return the whole set.
     */
    public static Set<String> getSortedSet(String key, long start, long end)
    {
        if (key == null || key.length() == 0)
        {
            return null;
        }

        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.zrange(key, start, end);
        }
        catch (Exception e) {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Members whose score lies between min and max, both inclusive, in ascending order.
     */
    public static Set<String> getSortedSet(String key, double min, double max)
    {
        if (key == null || key.length() == 0)
        {
            return null;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.zrangeByScore(key, min, max);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return null;
        }
        finally {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Removes any of the given members; those not present are ignored and the method still returns
     * true.
     */
    public static boolean deleteSortedSet(String key, String... members)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            jedis.zrem(key, members);
            return true;
        }
        catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Removes every member whose score lies in the inclusive range and discards the count removed.
     */
    public static boolean deleteSortedSet(String key, double min, double max)
    {
        if (key == null || key.length() == 0)
        {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            jedis.zremrangeByScore(key, min, max);
            return true;
        }
        catch (Exception e) {
            logger.error("redis access exception", e);
            return false;
        }
        finally
        {
             if(jedis != null) jedis.close();
        }
    }

    /**
     * The caller owns the returned connection and must close it to hand it back to the pool, as
     * multiLpop and main do with try-with-resources.
     */
    public static Jedis getJedis() throws JedisConnectionException
    {
        return jedisPool.getResource();
    }

    /**
     * Null-tolerant close that returns a borrowed connection to the pool; isOK does not affect
     * what happens.
     */
    public static void closeResource(Jedis jedis, boolean isOK)
    {
        if(null != jedis){
            jedis.close();
        }
    }

    /**
     * List 根据key 取出指定范围的元素
     * @param key
     * @param startOffset
     * @param endOffset
     * @return
     */
    public static List<String> getList(String key, int startOffset, int endOffset)
    {

        // Inclusive index range with negative offsets counting from the tail; a missing key yields
        // an empty list and a failure yields null.
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.lrange(key, startOffset, endOffset);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{
            if(jedis != null) jedis.close();
        }
    }

    /**
     * 获取List长度
     * @param key
     * @return
     */
    public static long llen(String key)
    {
        // A missing key has length 0, so -1 unambiguously signals a failed call.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.llen(key);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return -1l;
        }
    }

    /**
     * Prepends value and returns the list length after the push, or -1 on failure.
     */
    public static long lpush(String key, String value)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.lpush(key, value);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return -1l;
        }
        finally{
            if(jedis != null) jedis.close();
        }
    }

    /**
     * 推送一条
     * @param key
     * @param value
     * @return
     */
    public static long rpush(String key, String value) throws Exception {
        // Appends one value and returns the new length; Redis errors propagate to the caller.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.rpush(key, value);
        }
    }

    /**
     * 批量推送
     * @param key
     * @param values
     * @return
     * @throws Exception
     */
    public static long  rpush(String key, String[] values) throws Exception {
        // All values go out in a single RPUSH, so they are appended together in array order.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.rpush(key, values);
        }
    }

    /**
     * Each element is stored as its toString text, so element types need a meaningful toString for
     * the list to be useful.
     */
    public static <T> long rpushObj(String key, List<T> values) throws  Exception{
        String[] array = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            array[i] = values.get(i).toString();
        }
        return rpush(key, array);
    }

    /**
     * Copies the list into an array and reuses the batch RPUSH, so all values land in one command.
     */
    public static long rpush(String key, List<String> values) throws  Exception{
        return rpush(key, values.toArray(new String[values.size()]));
    }

    /**
     * Removes and returns the head; a missing key, an empty list, a failure and an element whose
     * trimmed text is "nil" all return null.
     */
    public static String lpop(String key)
    {
        Jedis jedis = null;
        String json = null;

        try {
            jedis = jedisPool.getResource();
            json = jedis.lpop(key);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
        }
        finally{
            if(jedis != null) jedis.close();
        }

        if (json == null || json.trim().equals("nil")) {
            return null;
        }

        return json;
    }

    /**
     * 获取并且 清空元素
     * @param key
     * @param start 包含
     * @param end 包含
     */
    public static List<String> multiLpop(String key, int start, int end) throws Exception {
        // LRANGE and LTRIM are queued in one MULTI so no other client can push or pop between
        // reading the range and cutting it off.
        try (Jedis jedis = getJedis()) {
            Transaction ts = jedis.multi();
            ts.lrange(key, start, end);
            // LTRIM keeps only indexes end+1 through the tail, so with start=0 and end=9 the first
            // ten elements are returned and removed; any elements before a non-zero start are
            // removed too.
            ts.ltrim(key, end + 1, -1);
            List<Object> list = ts.exec();
            if (list == null || list.isEmpty()) {
                return new LinkedList<String>();
            }
            // exec returns replies in queue order, so element 0 is the LRANGE result and the LTRIM
            // reply is not used.
            return (List<String>) list.get(0);
        }
    }

    /**
     * Same as getList but with long indexes.
     */
    public static List<String> lrange(String key, long start, long end)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.lrange(key, start, end);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    // when count > 0, remove count of ele matched value (prefix 2 tail)
    // when count < 0, remove count of ele matched value  (tail 2 prefix)
    // when count = 0, remove all of ele matched value
    public static long lrem(String key, String value, int count) {
        // Jedis takes count before value, so the arguments are reordered here; Redis errors
        // propagate and the result is the number of elements removed.
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.lrem(key, count, value);
        } finally {

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Removes and returns the tail, with the same null and "nil" handling as lpop.
     */
    public static String rpop(String key)
    {
        Jedis jedis = null;
        String json = null;

        try {
            jedis = jedisPool.getResource();
            json = jedis.rpop(key);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
        }
        finally{

            if(jedis != null) jedis.close();
        }

        if (json == null || json.trim().equals("nil")) {
            return null;
        }

        return json;
    }

    //Sorted Set
    public static LinkedHashSet<String> zrangeByScore(String key,Double min,Double max)
    {
        // The Double bounds are unboxed for ==, so a min equal to Double.MIN_VALUE is sent as -inf
        // and a max equal to Double.MAX_VALUE as +inf; any other value, such as 5.0, is sent as
        // the text "5.0".
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            String strMin = "";
            if(min == Double.MIN_VALUE){
                strMin = MIN_VAL;
            }else{
                strMin = String.valueOf(min);
            }
            String strMax = "";
            if(max == Double.MAX_VALUE){
                strMax = MAX_VAL;
            }else{
                strMax = String.valueOf(max);
            }
            // Result order is ascending by score; the cast assumes Jedis returns a LinkedHashSet,
            // which keeps that order.
            return (LinkedHashSet<String>)jedis.zrangeByScore(key,strMin,strMax);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    public static LinkedHashSet<String> zrangeByScore(String key,String min,String max)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            // A null or empty bound means unbounded on that side; non-empty strings go to Redis
            // untouched, so Redis syntax such as "(5" for an exclusive bound works.
            if(min == null || min.equals(""))
            {
                min = MIN_VAL;
            }
            if(max == null || max.equals(""))
            {
                max = MAX_VAL;
            }
            return (LinkedHashSet<String>)jedis.zrangeByScore(key,min,max);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Descending version of the string-range query; the method keeps the min-then-max parameter
     * order while Redis wants max first.
     */
    public static LinkedHashSet<String> zrevrangeByScore(String key,String min,String max)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            if(min == null || min.equals(""))
            {
                min = MIN_VAL;
            }
            if(max == null || max.equals(""))
            {
                max = MAX_VAL;
            }
            // ZREVRANGEBYSCORE takes the upper bound before the lower one, hence max before min.
            return (LinkedHashSet<String>)jedis.zrevrangeByScore(key,max,min);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Adds LIMIT: offset members are skipped from the highest score down and at most count are
     * returned, so offset 0 and count 10 give the top ten in the range.
     */
    public static LinkedHashSet<String> zrevrangeByScore(String key,String min,String max,int offset,int count)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            if(min == null || min.equals(""))
            {
                min = MIN_VAL;
            }
            if(max == null || max.equals(""))
            {
                max = MAX_VAL;
            }
            return (LinkedHashSet<String>)jedis.zrevrangeByScore(key,max,min,offset,count);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Like the paged descending query but each Tuple also carries the member's score.
     */
    public static Set<Tuple> zrevrangeByScoreWithScores(String key,String min,String max,int offset,int count)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            if(min == null || min.equals(""))
            {
                min = MIN_VAL;
            }
            if(max == null || max.equals(""))
            {
                max = MAX_VAL;
            }
            return  jedis.zrevrangeByScoreWithScores(key,max,min,offset,count);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Ascending paged query with scores; bounds default to the whole score range when null or
     * empty.
     */
    public static Set<Tuple> zrangeByScoreWithScores(String key,String min,String max,int offset,int count)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            if(min == null || min.equals(""))
            {
                min = MIN_VAL;
            }
            if(max == null || max.equals(""))
            {
                max = MAX_VAL;
            }
            return  jedis.zrangeByScoreWithScores(key,min,max,offset,count);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Descending score query with Double bounds; a null bound fails when it is unboxed, and that
     * failure is logged and returned as null.
     */
    public static LinkedHashSet<String> zrevrangeByScore(String key,Double min,Double max)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return (LinkedHashSet<String>)jedis.zrevrangeByScore(key, max.doubleValue(), min.doubleValue());
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Rank-range read with no catch, so Redis errors propagate; ranks are inclusive and may be
     * negative.
     */
    public static LinkedHashSet<String> zrange(String key, long start, long end)
    {
        try (Jedis jedis = jedisPool.getResource()) {
            return (LinkedHashSet<String>) jedis.zrange(key, start, end);
        }
    }

    /**
     * Asking for rank index to index yields at most one member, so the loop returns on its first
     * pass.
     */
    public static String zrangeOne(String key, long index)
    {
        try (Jedis jedis = jedisPool.getResource()) {
            Set<String> set = jedis.zrange(key, index, index);
            if (set.isEmpty()) {
                return null;
            }

            for(String str : set) {
                return str;
            }
        }

        // Reached only when the set is empty, which has already returned null, so this return
        // exists to satisfy the compiler.
        return null;
    }

    /**
     * Ascending rank range with scores; null on failure.
     */
    public static LinkedHashSet<Tuple> zrangeWithScore(String key,long start, long end)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return (LinkedHashSet<Tuple>)jedis.zrangeWithScores(key, start, end);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Descending rank range with scores: rank 0 is the highest score.
     */
    public static LinkedHashSet<Tuple> zrevrangeWithScore(String key,long start, long end)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return (LinkedHashSet<Tuple>)jedis.zrevrangeWithScores(key, start, end);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Descending rank range without scores; try-with-resources closes the connection before the
     * catch block runs.
     */
    public static LinkedHashSet<String> zrevrange(String key, long start, long end)
    {
        try (Jedis jedis = jedisPool.getResource()){
            return (LinkedHashSet<String>)jedis.zrevrange(key, start, end);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
    }

    /**
     * Same as zrevrangeWithScore but without the LinkedHashSet cast.
     */
    public static Set<Tuple> zrevrangeWithScores(String key, long start, long end)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.zrevrangeWithScores(key, start, end);
        }
        catch (Exception e)
        {
            logger.error("redis access exception", e);
            return null;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Counts members in an inclusive score range, turning Double.MIN_VALUE and Double.MAX_VALUE
     * into the infinite bounds exactly as zrangeByScore does; -1 signals failure.
     */
    public static long zcount(String key,Double min,Double max)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            String strMin = "";
            if(min == Double.MIN_VALUE){
                strMin = MIN_VAL;
            }else{
                strMin = String.valueOf(min);
            }
            String strMax = "";
            if(max == Double.MAX_VALUE){
                strMax = MAX_VAL;
            }else{
                strMax = String.valueOf(max);
            }

            return jedis.zcount(key, strMin, strMax);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return -1;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Adds or updates several members at once; the reply counts only newly added members, not ones
     * whose score changed.
     */
    public static long zadd(String key, Map<String, Double> scoreMembers)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.zadd(key, scoreMembers);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return -1;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Unboxes score, so a null score throws; Redis errors also propagate from this overload and
     * those built on it.
     */
    public static long zadd(String key, Double score, String member) throws Exception {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.zadd(key, score.doubleValue(), member);
        }
    }

    /**
     * Widens a long score to double; values beyond 2^53 lose precision in that conversion.
     */
    public static long zadd(String key, long score, String member) throws Exception {
        return zadd(key, Double.valueOf(score), member);
    }

    /**
     * Uses the date's epoch milliseconds as the score, so members sort by time and the member id
     * is stored as its decimal text.
     */
    public static long zadd(String key, Date score, Long member) throws Exception {
        return zadd(key, Double.valueOf(score.getTime()), member.toString());
    }

    /**
     * Integer score with a Long member stored as text.
     */
    public static long zadd(String key, int score, Long member) throws Exception {
        return zadd(key, Double.valueOf(score), member.toString());
    }

    /**
     * Removes several members in one ZREM and returns how many were present, or -1 on failure.
     */
    public static long zrem(String key, String[] members)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.zrem(key, members);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return -1;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Single-member removal; returns 1 if removed, 0 if absent, -1 on failure.
     */
    public static long zrem(String key, String member)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.zrem(key, member);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return -1;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Deletes members in the inclusive score range and returns the number removed.
     */
    public static long zremrangeByScore(String key, Double start, Double end)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.zremrangeByScore(key, start, end);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return -1;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Deletes by inclusive rank range; 0 and -1 would empty the whole set.
     */
    public static long zremrangeByRank(String key, long start, long end)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.zremrangeByRank(key, start, end);
        } catch (Exception e) {
            logger.error("redis access exception", e);
            return -1;
        }
        finally
        {
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Ascending rank from 0; null comes back both when the member is absent and when the call
     * fails.
     */
    public static Long zrank(String key, String member)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.zrank(key, member);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Rank counted from the highest score, so the top member has rank 0.
     */
    public static Long zrevrank(String key, String member)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.zrevrank(key, member);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Member count, 0 for a missing key and null on failure.
     */
    public static Long zcard(String key)
    {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            return jedis.zcard(key);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Adds score to the member's current score, creating it at score if absent, and returns the
     * new score.
     */
    public static Double zincrby(String key, double score, String member)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.zincrby(key, score, member);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }

    }

    /**
     * Same as getMap(key, field) but without the empty-key check.
     */
    public static String hGet(String key,String field)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hget(key,field);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Same as getMap(key) but without the empty-key check.
     */
    public static Map<String, String> hgetAll(String key)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hgetAll(key);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Returns only the hash's values, in the order Redis lists the fields.
     */
    public static List<String> hvlas(String key)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hvals(key);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * HSET replies 1 when the field is new and 0 when it was overwritten; null means failure.
     */
    public static Long hSet(String key,String field,String value)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hset(key,field,value);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Serializes value to JSON before storing it in the field; a serialization error is caught and
     * returned as null.
     */
    public static Long hSetObject(String key,String field,Object value)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hset(key,field, JsonUtil.TransToJson(value));
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Returns Redis's "OK" reply, or null on failure.
     */
    public static String hmset(String key, Map<String, String> values)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hmset(key,values);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Returns the number of fields removed, 0 or 1 here.
     */
    public static Long hDel(String key,String field)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hdel(key,field);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Field count, 0 for a missing hash.
     */
    public static Long hlen(String key)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hlen(key);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Boxed so that null can signal a failure separately from false.
     */
    public static Boolean hexist(String key,String field)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hexists(key,field);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Writes only if the field is absent: 1 when written, 0 when the field already existed, -1 on
     * failure.
     */
    public static Long hsetnx(String key,String field,String value)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hsetnx(key, field, value);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return -1l;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Adds value to an integer field, starting from 0 if absent, and returns the new value; a -1
     * result can be a real value or a failure.
     */
    public static Long hincrBy(String key,String field,long value)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.hincrBy(key,field,value);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return -1l;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Score of member, or null when the member is absent or the call fails.
     */
    public static Double zscore(String key,String member)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.zscore(key,member);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{

            if(jedis != null) jedis.close();
        }
    }

    /**
     * Returns 1 if member was added and 0 if it was already there.
     */
    public static long sadd(String key, String member)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.sadd(key, member);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return -1l;
        }
        finally{
            if(jedis != null) jedis.close();
        }
    }
    /**
     * SADD and EXPIRE are two separate commands; the returned value is the EXPIRE reply, normally
     * 1, not the number of members added.
     */
    public static long saddAndExpire(String key, String member, int seconds)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            jedis.sadd(key, member);
            return jedis.expire(key, seconds);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return -1l;
        }
        finally{
            if(jedis != null) jedis.close();
        }
    }

    /**
     * 查看是否在set中
     * @param key
     * @param member
     * @return
     */
    public static boolean sismember(String key, String member)
    {
        // Membership test; false both for a non-member and for a failure.
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.sismember(key, member);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return false;
        }
        finally{
            if(jedis != null) jedis.close();
        }
    }

    /**
     * 弹出并返回一个成员
     * @param key
     * @return
     */
    public static String spop(String key)
    {
        // Removes and returns a random member, or null when the set is empty, missing or the call
        // fails.
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.spop(key);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{
            if(jedis != null) jedis.close();
        }
    }

    /**
     * 移除set中的一个成员
     * @param key
     * @param member
     * @return
     */
    public static long srem(String key, String member){
        // Returns 1 when member was removed, 0 when absent, -1 on failure.
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.srem(key, member);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return -1l;
        }
        finally{
            if(jedis != null) jedis.close();
        }
    }

    /**
     * All members in no particular order; an empty set for a missing key, null on failure.
     */
    public static Set<String> smembers(String key)
    {
        Jedis jedis = null;
        try
        {
            jedis = jedisPool.getResource();
            return jedis.smembers(key);
        }
        catch (Exception e){
            logger.error("redis access exception", e);
            return null;
        }
        finally{
            if(jedis != null) jedis.close();
        }
    }

    /**
     * Fetches the member at each requested rank in a single pipelined round trip; with rankSet {0,
     * 2} it returns the lowest-scored member and the third-lowest, and ranks past the end add
     * nothing.
     */
    public static LinkedHashSet<String> multiZrange(String key, Set<Integer> rankSet) {
        Set<Response<Set<String>>> resSet = new LinkedHashSet<>();
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
        try (Jedis jedis = jedisPool.getResource()) {
            Pipeline pipeline = jedis.pipelined();

            for (Integer rank:rankSet) {
                // Each rank becomes a one-element ZRANGE; the Response objects are kept so their
                // results can be read after sync.
                Response<Set<String>> res = pipeline.zrange(key, rank.intValue(), rank.intValue());
                resSet.add(res);
            }

            // Until sync runs, every Response is empty and get would fail.
            pipeline.sync();

            for (Response<Set<String>> res: resSet) {
                Set<String> set = res.get();
                if (set != null && !set.isEmpty()) {
                    // Results are gathered in rankSet iteration order and the LinkedHashSet keeps
                    // that order.
                    linkedHashSet.addAll(set);
                }
            }
        }

        return linkedHashSet;
    }

    /**
     * Same as multiZrange but ranks count down from the highest score, so rank 0 is the top
     * member.
     */
    public static LinkedHashSet<String> multiZrevrange(String key, Set<Integer> rankSet) {
        Set<Response<Set<String>>> resSet = new LinkedHashSet<>();
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
        try (Jedis jedis = jedisPool.getResource()) {
            Pipeline pipeline = jedis.pipelined();

            for (Integer rank:rankSet) {
                Response<Set<String>> res = pipeline.zrevrange(key, rank.intValue(), rank.intValue());
                resSet.add(res);
            }

            pipeline.sync();

            for (Response<Set<String>> res: resSet) {
                Set<String> set = res.get();
                if (set != null && !set.isEmpty()) {
                    linkedHashSet.addAll(set);
                }
            }
        }

        return linkedHashSet;
    }


    /**
     * Manual check run from the command line rather than part of the service API.
     */
    public static void main(String[] args) throws Exception {
        // -Dredis.host points the test at another Redis, e.g. 127.0.0.1
        init(System.getProperty("redis.host", "10.236.254.201"), 6379, 10, 10, 1000, 3000, "<REDIS_PASSWORD>");

        try (Jedis jedis = getJedis()) {

            // EXPIRE with a negative timeout makes Redis delete the key, so the GET queued after
            // it in the same pipeline reports null, and both replies are printed after sync.
            Pipeline pipeline = jedis.pipelined();
            Response<Long> res1 = pipeline.expire("mi:test4", -1);
            Response<String> res = pipeline.get("mi:test4");

            pipeline.sync();

            System.out.println(res1.get());
            System.out.println(res.get());

        }
    }
}
