/*
 * Lends PhantomConnection objects from a queue. It first kills running phantomjs processes and
 * creates minInstances drivers, then reuses idle ones or creates new ones up to maxInstances.
 * Callers must give each connection back with release, or drop it with discard. A scheduled task
 * closes and removes connections whose last access is older than the timeout, busy ones included.
 * The cleaner thread is static and shared by every pool instance.
 */
package cn.melnorio.boot.commons.phantom;

import cn.melnorio.boot.commons.string.RandomUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.commons.collections.CollectionUtils;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * PhantomJS连接池
 */
final class PhantomPoolImpl implements PhantomPool, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(PhantomPoolImpl.class);

    //清理线程,
    private static final ScheduledExecutorService IDLE_CLEAN = Executors.newScheduledThreadPool(1);
    //可用实例
    private ConcurrentLinkedQueue<PhantomConnection> INSTANCES = new ConcurrentLinkedQueue<PhantomConnection>();
    //创建连接锁
    private ReentrantLock lock = new ReentrantLock();
    //最小实例
    private Integer minInstances = 1;
    //最大实例
    private Integer maxInstances = 5;
    //超时时间
    private Long idelTimeOut = 1800l;

    private Capabilities capabilities;

    protected PhantomPoolImpl() {
        this(DesiredCapabilities.phantomjs(), 1, 5, 1800l);
    }

    protected PhantomPoolImpl(Capabilities capabilities, Integer minInstances, Integer maxInstances, Long idelTimeOut) {
        super();
        this.capabilities = capabilities;
        this.minInstances = minInstances;
        this.maxInstances = maxInstances;
        this.idelTimeOut = idelTimeOut;
        // The first clean runs one minute after construction; after that each run starts five
        // minutes after the previous one ends.
        this.constructInstances();
        //定时任务,每5分钟检查一次对象是否过期
        IDLE_CLEAN.scheduleWithFixedDelay(new IdleRunnable(), 1, 5, TimeUnit.MINUTES);
    }

    /**
     * Failures of the kill commands are ignored. The queue is then cleared and refilled with
     * minInstances new connections.
     */
    private void constructInstances() {
        try {
            //windows
            Runtime.getRuntime().exec("taskkill /F /IM phantomjs.exe");
        } catch (Exception e) {
        }
        try {
            //linux
            Runtime.getRuntime().exec("kill -9 `ps -ef|grep \u201cphantomjs\u201c|grep -v \"grep\"|awk '{print $2}'`");
        } catch (Exception e) {
        }
        INSTANCES.clear();
        for (int i = 0; i < minInstances; i++) {
            INSTANCES.add(this.createConnection());
        }
    }

    /**
     * <p>创建连接</p>
     *
     * @return
     */
    private PhantomConnection createConnection() {
        PhantomJSDriver driver = null;
        // Without capabilities the driver uses its own defaults.
        if (capabilities != null) {
            driver = new PhantomJSDriver(capabilities);
        } else {
            driver = new PhantomJSDriver();
        }
        driver.setLogLevel(Level.INFO);
        PhantomConnection conn = new PhantomConnection();
        conn.setBusy(false);
        conn.setInstance(driver);
        conn.setLastAccessTime(System.currentTimeMillis());
        // Replaces the random name from the constructor with a "driver-" prefixed UUID.
        conn.setName("driver-" + RandomUtils.getUUID());
        return conn;
    }

    @Override
    public PhantomConnection getConnection() {
        PhantomConnection bestConn = null;
        // The scan runs under the lock too, so two callers never pick the same idle connection.
        lock.lock();
        try {
            Iterator<PhantomConnection> ite = INSTANCES.iterator();
            while (ite.hasNext()) {
                PhantomConnection conn = ite.next();
                // Closed connections are skipped but stay in the queue and still count toward
                // maxInstances until discarded or cleaned out.
                if (!conn.isBusy() && !conn.isClosed()) {
                    bestConn = conn;
                    break;
                }
            }
            //重新创建一个连接
            if (bestConn != null) {
                bestConn.setBusy(true);
                // The idle clock restarts on hand-out too, so one handed out near its timeout is not
                // closed by the cleaner while in use.
                bestConn.setLastAccessTime(System.currentTimeMillis());
                // remove works by name; re-adding moves the connection to the tail, so idle ones
                // tend to sit near the head.
                INSTANCES.remove(bestConn);
                INSTANCES.add(bestConn);
                // Clears cookies left by the previous user before handing the connection out.
                bestConn.getInstance().manage().deleteAllCookies();
            }
            //如果连接为空,没有找到已有连接,实际连接数小于设置连接数
            if (bestConn == null && INSTANCES.size() < maxInstances) {
                PhantomConnection newConn = createConnection();
                newConn.setBusy(true);
                INSTANCES.add(newConn);
                bestConn = newConn;
            }
        } finally {
            lock.unlock();
        }
        return bestConn;
    }

    @Override
    public void release(PhantomConnection connection) {
        try {
            // setBusy runs in finally, so the connection is idle again even when clearing cookies
            // throws; that exception still reaches the caller.
            connection.setLastAccessTime(System.currentTimeMillis());
            connection.getInstance().manage().deleteAllCookies();
        } finally {
            connection.setBusy(false);
        }
    }

    @Override
    public void discard(PhantomConnection connection) {
        // Removed only when the driver closed cleanly; otherwise it stays in the queue until the
        // cleaner expires it.
        if (connection.close()) {
            INSTANCES.remove(connection);
        }
    }

    @Override
    public boolean shutdown() {
        boolean result = false;
        // Returns true only if every connection closed; then the shared cleaner is stopped too.
        Iterator<PhantomConnection> ite = INSTANCES.iterator();
        while (ite.hasNext()) {
            PhantomConnection conn = ite.next();
            if (conn.close()) {
                INSTANCES.remove(conn);
            }
        }
        if (INSTANCES.isEmpty()) {
            IDLE_CLEAN.shutdown();
            result = true;
        }
        return result;
    }

    @Override
    public void destroy() throws Exception {
        // Container shutdown closes the drivers through shutdown(), which also stops the cleaner
        // once all are closed.
        LOG.info("Destory PhantomPool Impl");
        shutdown();
    }

    /**
     * <p>判断最后访问是否已经过期</p>
     *
     * @param connection
     * @return
     */
    private boolean isExpire(PhantomConnection connection) {
        // With last access t and a 1800-second timeout, the connection expires once the clock
        // passes t + 1,800,000 ms.
        return System.currentTimeMillis() > connection.getLastAccessTime() + idelTimeOut * 1000;
    }

    class IdleRunnable implements Runnable {

        @Override
        public void run() {
            int beforeCleanSize = INSTANCES.size();
            LOG.info("Phantom Pool Before Clean Size -> [" + beforeCleanSize + "]");
            // Nothing to check on an empty pool; the before-size has already been logged.
            if (CollectionUtils.isEmpty(INSTANCES)) {
                return;
            }
            Iterator<PhantomConnection> ite = INSTANCES.iterator();
            while (ite.hasNext()) {
                PhantomConnection conn = ite.next();
                // Busy connections are checked too, using the time of their last hand-out or
                // release.
                if (PhantomPoolImpl.this.isExpire(conn)) {
                    // Removed whether or not close succeeded, so a failed close leaves a driver
                    // outside the pool.
                    conn.close();
                    INSTANCES.remove(conn);
                }
            }
            int afterCleanSize = INSTANCES.size();
            LOG.info("Phantom Pool After Clean Size -> [" + afterCleanSize + "]");
        }
    }

}
