/*
 * Static shortcuts that send GET or POST requests through one shared HttpClientFactory and return
 * the body as a String or as bytes.
 */
package cn.melnorio.boot.commons.httpclient;

import org.apache.http.HttpEntity;

/**
 * httpclient工具类
 */
public final class HttpClientUtils {

    /**
     * Created once with default settings. Every caller shares its connection pool, cookie store
     * and custom headers, so headers added through getClient apply to all later calls.
     */
    private static final HttpClientFactory FACTORY = HttpClientFactory.newInstance();

    private HttpClientUtils() {
    }

    public static HttpClientFactory getClient() {
        return FACTORY;
    }

    /**
     * 执行get方法,返回string
     */
    public static String getMethodGetContent(String address) throws Exception {
        return FACTORY.getContent(address);
    }

    /**
     * 执行post方法,返回string
     */
    public static String getMethodPostContent(String address, HttpEntity paramEntity) throws Exception {
        return FACTORY.postContent(address, paramEntity);
    }

    /**
     * 执行get方法,返回byte[]
     */
    public static byte[] getMethodGetBytes(String address) throws Exception {
        return FACTORY.getBytes(address);
    }

    /**
     * 执行post方法,返回byte[]
     */
    public static byte[] getMethodPostBytes(String address, HttpEntity paramEntity) throws Exception {
        return FACTORY.postBytes(address, paramEntity);
    }

}
