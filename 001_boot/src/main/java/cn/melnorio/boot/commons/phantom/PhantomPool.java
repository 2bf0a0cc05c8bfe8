/*
 * Contract for lending, returning, dropping and closing pooled PhantomJS connections.
 */
package cn.melnorio.boot.commons.phantom;

/**
 * phantomjs连接池
 */
public interface PhantomPool {

    PhantomConnection getConnection();

    void release(PhantomConnection connection);

    void discard(PhantomConnection connection);

    boolean shutdown();

}
