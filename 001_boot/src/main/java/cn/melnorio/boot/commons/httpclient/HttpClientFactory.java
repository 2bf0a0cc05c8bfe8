/*
 * Concrete client with factory methods for plain or proxied instances and a chosen text encoding.
 * Its get and post helpers build an HttpClientMethod with the builder defaults and hand it to the
 * base dispatch. The Content variants decode the returned bytes into a String.
 */
package cn.melnorio.boot.commons.httpclient;

import cn.melnorio.boot.commons.encrypt.EncodeUtils;
import cn.melnorio.boot.commons.enums.Encoding;
import cn.melnorio.boot.commons.http.HttpMethod;
import cn.melnorio.boot.commons.string.JacksonUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;

public final class HttpClientFactory extends AbstractHttpClientFactory {

    private HttpClientFactory() {
        this(null);
    }

    private HttpClientFactory(HttpHost proxy) {
        super(proxy);
    }

    public static final HttpClientFactory newInstance() {
        return new HttpClientFactory();
    }

    public static final HttpClientFactory newInstance(Encoding encoding) {
        HttpClientFactory factory = newInstance();
        factory.setEncoding(encoding);
        return factory;
    }

    /**
     * Every request from this instance goes through the given host and port as a proxy.
     */
    public static final HttpClientFactory newInstance(String proxyIp, Integer proxyPort) {
        return new HttpClientFactory(new HttpHost(proxyIp, proxyPort));
    }

    public static final HttpClientFactory newInstance(String proxyIp, Integer proxyPort, Encoding encoding) {
        HttpClientFactory factory = newInstance(proxyIp, proxyPort);
        factory.setEncoding(encoding);
        return factory;
    }

    /**
     * Decodes with the factory's encoding, which is UTF8 unless set at creation or through
     * setEncoding.
     */
    public String getContent(String address) throws Exception {
        return EncodeUtils.getString(getBytes(address), encoding);
    }

    public String postContent(String address, HttpEntity paramEntity) throws Exception {
        return EncodeUtils.getString(postBytes(address, paramEntity), encoding);
    }

    /**
     * The built method carries the builder defaults: a 30000 ms connect timeout and a 60000 ms
     * socket timeout.
     */
    public byte[] getBytes(String address) throws Exception {
        HttpClinetMethodBuilder builder = HttpClinetMethodBuilder.newinstance();
        builder.withAddress(address);
        builder.withHttpMethod(HttpMethod.GET);
        HttpClientMethod clientMethod = builder.build();
        return getHttpClientBytes(clientMethod);
    }

    /**
     * The builder leaves a null entity unset.
     */
    public byte[] postBytes(String address, HttpEntity httpEntity) throws Exception {
        HttpClinetMethodBuilder builder = HttpClinetMethodBuilder.newinstance();
        builder.withAddress(address);
        builder.withHttpMethod(HttpMethod.POST);
        builder.withHttpEntity(httpEntity);
        HttpClientMethod clientMethod = builder.build();
        return getHttpClientBytes(clientMethod);
    }

    public byte[] executeBytes(HttpClientMethod clientMethod) throws Exception {
        return getHttpClientBytes(clientMethod);
    }

    /**
     * Unlike getContent, this decodes with the encoding stored on clientMethod, not the factory's.
     */
    public String executeContent(HttpClientMethod clientMethod) throws Exception {
        return EncodeUtils.getString(getHttpClientBytes(clientMethod), clientMethod.getEncoding());
    }

    /**
     * Writes all current cookies as JSON to standard error for tracing.
     */
    public void traceCookie() {
        System.err.println("[Cookie]==========>" + JacksonUtils.toJson(getCookieStore().getCookies()));
    }
}
