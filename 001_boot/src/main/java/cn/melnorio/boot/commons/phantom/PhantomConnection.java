/*
 * Wraps one PhantomJS WebDriver with the bookkeeping a pool needs: a name, a busy flag, a last
 * access time in milliseconds and a closed flag. Page loading, page source and cookies are passed
 * straight to the driver. Equality and hash use only the name, so two objects with the same name
 * count as one in collections.
 */
package cn.melnorio.boot.commons.phantom;

import cn.melnorio.boot.commons.string.RandomUtils;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PhantomJS连接
 */
public class PhantomConnection {

    private static final Logger LOG = LoggerFactory.getLogger(PhantomConnection.class);

    /**
     * 是否关闭
     */
    private boolean isClosed = false;
    /**
     * 名称
     */
    private String name;
    /**
     * 是否正在使用中
     */
    private boolean isBusy = false;
    /**
     * 最后访问时间
     */
    private Long lastAccessTime;
    /**
     * 实例
     */
    private PhantomJSDriver instance;

    public PhantomConnection(String name) {
        super();
        this.name = name;
    }

    public PhantomConnection() {
        super();
        // A random UUID keeps unnamed connections distinct under the name-based equals.
        this.name = RandomUtils.getUUID();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBusy() {
        return isBusy;
    }

    public void setBusy(boolean isBusy) {
        this.isBusy = isBusy;
    }

    public Long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(Long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public PhantomJSDriver getInstance() {
        return instance;
    }

    public void setInstance(PhantomJSDriver instance) {
        this.instance = instance;
    }

    public boolean isClosed() {
        // Also reports closed when no driver is set or the driver's session id is gone.
        return isClosed || instance == null || instance.getSessionId() == null;
    }

    public void setClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }

    /**
     * Closes the window, then quits the driver; on any exception it returns false and isClosed
     * keeps its old value. Without a driver it just marks itself closed.
     */
    public boolean close() {
        if (instance == null) {
            this.isClosed = true;
            return true;
        }
        try {
            instance.close();
            instance.quit();
            this.isClosed = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * <p>获取页面</p>
     *
     * @param url 页面地址
     */
    public void get(String url) {
        // Throws NullPointerException if no driver was set.
        instance.get(url);
    }

    /**
     * <p>获取资源</p>
     *
     * @return
     */
    public String getPageSource() {
        return instance.getPageSource();
    }

    public void addCookie(Cookie cookie) {
        try {
            instance.manage().addCookie(cookie);
        } catch (Exception e) {
            // Cookie failures are logged at info and swallowed, so callers go on without that
            // cookie.
            LOG.info("PhantomJs Cookie Exception Dummy");
        }
    }

    @Override
    public int hashCode() {
        // A null name makes this throw NullPointerException.
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof PhantomConnection) {
            PhantomConnection conn = (PhantomConnection) obj;
            // StringUtils.equals is null-safe, so two null names count as equal.
            return StringUtils.equals(name, conn.getName());
        }
        return false;
    }

}
