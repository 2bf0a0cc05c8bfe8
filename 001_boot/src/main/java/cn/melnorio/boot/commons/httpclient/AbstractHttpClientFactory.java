/*
 * Base for HTTP clients that run a GET or POST and return the whole response body as bytes. An
 * HttpClientMethod describes the request, and getHttpClientBytes picks the GET or POST handler.
 * The handler attaches the merged headers and per-request timeouts and passes the request to
 * execute, which either returns the body or follows a redirect by calling getHttpClientBytes
 * again. Each instance has one pooled HttpClient, one cookie store and two header maps, shared by
 * every request it sends. Cookies set by a response therefore carry into later requests, and
 * custom headers stay until cleanHeaders.
 */
package cn.melnorio.boot.commons.httpclient;

import cn.melnorio.boot.commons.enums.Encoding;
import cn.melnorio.boot.commons.http.HttpMethod;

import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

public abstract class AbstractHttpClientFactory {

    /**
     * Headers sent on every request, seeded from HttpClientHeaders when the client is built; the
     * User-Agent entry here is overwritten before each request.
     */
    private Map<String, Header> DEFAULT_HEADERS = Maps.newConcurrentMap();

    /**
     * Headers added by callers, keyed by name; on a name clash they win over DEFAULT_HEADERS.
     */
    private Map<String, Header> CUSTOM_HEADERS = Maps.newConcurrentMap();

    /**
     * Given to the client builder as its default store, so cookies the client receives and cookies
     * added through addCookie land in the same store.
     */
    private CookieStore cookieStore = new BasicCookieStore();

    private final HttpClient httpClient;

    protected Encoding encoding = Encoding.UTF8;

    /**
     * Field initialisers run before this body, so DEFAULT_HEADERS and cookieStore already exist
     * when getHttpClientInstance reads them.
     */
    public AbstractHttpClientFactory(HttpHost proxy) {
        this.httpClient = getHttpClientInstance(proxy);
    }

    public AbstractHttpClientFactory() {
        this(null);
    }

    /**
     * 根据参数获取httpClient实例
     *
     * @param proxy 代理,可为null
     */
    private HttpClient getHttpClientInstance(HttpHost proxy) {
        DEFAULT_HEADERS.putAll(HttpClientHeaders.getHeaders());
        SSLConnectionSocketFactory sslsf = null;
        try {
            // With null key managers, trust managers and random source, init falls back to the JVM
            // defaults; the hostname verifier is the library default.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);
            sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException("httpclient sslcontext fail");
        }
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.setSSLSocketFactory(sslsf);
        // The connection pool allows 40 connections to one route and 400 in total.
        httpClientBuilder.setMaxConnPerRoute(40);
        httpClientBuilder.setMaxConnTotal(400);
        httpClientBuilder.setDefaultCookieStore(cookieStore);
        if (proxy != null)
            httpClientBuilder.setProxy(proxy);
        return httpClientBuilder.build();
    }

    /**
     * This runs for every request. User-Agent is rewritten each time, then custom headers are
     * merged over a copy of the defaults, so a custom header with a default's name replaces it
     * for this request only.
     */
    private Header[] getHeaders() {
        addDefaultHeader("User-Agent", HttpClientHeaders.getUserAgent());
        Map<String, Header> headers = Maps.newHashMap(DEFAULT_HEADERS);
        headers.putAll(CUSTOM_HEADERS);
        return headers.values().toArray(new Header[headers.size()]);
    }

    private void addDefaultHeader(String name, String value) {
        DEFAULT_HEADERS.put(name, new BasicHeader(name, value));
    }

    public void addHeader(String name, String value) {
        CUSTOM_HEADERS.put(name, new BasicHeader(name, value));
    }

    /**
     * Any method other than GET or POST gets null, not an exception.
     */
    protected byte[] getHttpClientBytes(HttpClientMethod clientMethod) throws Exception {
        if (clientMethod.isGet()) {
            return handleHttpMethodGet(clientMethod);
        } else if (clientMethod.isPost()) {
            return handleHttpMethodPost(clientMethod);
        } else {
            return null;
        }
    }

    /**
     * 处理get方法
     */
    private byte[] handleHttpMethodGet(HttpClientMethod clientMethod) throws Exception {
        HttpGet httpGet = new HttpGet(clientMethod.getAddress());
        try {
            httpGet.setHeaders(getHeaders());
            Integer socketTimeout = clientMethod.getSocketTimeout();
            Integer connectTimeout = clientMethod.getConnectTimeout();
            httpGet.setConfig(getCustomConfig(socketTimeout, connectTimeout));
            return execute(clientMethod, httpGet);
        } finally {
            // Releasing in finally returns the pooled connection in every case, including when
            // execute throws.
            if (httpGet != null) {
                httpGet.releaseConnection();
            }
        }
    }

    /**
     * 处理post方法
     */
    private byte[] handleHttpMethodPost(HttpClientMethod clientMethod) throws Exception {
        HttpPost httpPost = new HttpPost(clientMethod.getAddress());
        try {
            HttpEntity httpEntity = clientMethod.getHttpEntity();
            if (httpEntity != null)
                httpPost.setEntity(httpEntity);
            httpPost.setHeaders(getHeaders());
            Integer socketTimeout = clientMethod.getSocketTimeout();
            Integer connectTimeout = clientMethod.getConnectTimeout();
            httpPost.setConfig(getCustomConfig(socketTimeout, connectTimeout));
            return execute(clientMethod, httpPost);
        } finally {
            if (httpPost != null) {
                httpPost.releaseConnection();
            }
        }
    }

    /**
     * 执行httpclient
     */
    private byte[] execute(HttpClientMethod clientMethod, HttpUriRequest request) throws Exception {
        HttpResponse response = httpClient.execute(request);
        // Any status other than 200 or a redirect throws, with the code in the message.
        int code = response.getStatusLine().getStatusCode();
        if (code != HttpStatus.SC_OK && !HttpClientHeaders.isRedirect(code)) {
            throw new RuntimeException("Http Request Access Fail , Return Code(" + code + ")");
        }
        // On a redirect, the caller's clientMethod is changed in place to a GET at the Location
        // address, so a redirected POST is resent as a GET without its entity. The whole dispatch
        // then runs again, once per hop.
        if (HttpClientHeaders.isRedirect(code)) {
            String redirectAddress = response.getFirstHeader("location").getValue();
            clientMethod.setHttpMethod(HttpMethod.GET);
            clientMethod.setAddress(redirectAddress);
            return getHttpClientBytes(clientMethod);
        } else {
            InputStream in = null;
            try {
                HttpEntity httpEntity = response.getEntity();
                // The body is copied in 1 KB chunks until read returns -1. A response with no
                // entity or no content stream is treated as an error.
                if (httpEntity != null && httpEntity.getContent() != null) {
                    in = httpEntity.getContent();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                    return out.toByteArray();
                } else {
                    throw new RuntimeException("Response Entity Is null");
                }
            } finally {
                // Closes the stream even when reading fails; closeQuietly ignores null.
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * 自定义参数设置
     */
    private final RequestConfig getCustomConfig(int socketTimeout, int connectionTimeout) {
        // Timeouts are in milliseconds, for example the builder defaults of 30000 to connect and
        // 60000 between socket reads.
        RequestConfig.Builder builder = RequestConfig.custom();
        builder.setSocketTimeout(socketTimeout).setConnectTimeout(connectionTimeout);
        return builder.build();
    }

    /**
     * 返回Cookie存储
     */
    public CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * 增加Cookie
     *
     * @param cookie
     */
    public void addCookie(Cookie cookie) {
        cookieStore.addCookie(cookie);
    }

    /**
     * A null or empty set is a no-op.
     */
    public void addCookies(Set<? extends Cookie> cookies) {
        if (CollectionUtils.isEmpty(cookies))
            return;
        for (Cookie cookie : cookies) {
            addCookie(cookie);
        }
    }

    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }

    /**
     * Drops every cookie in the shared store, including those the client received from servers.
     */
    public void cleanCookies() {
        cookieStore.clear();
    }

    /**
     * Only custom headers are cleared; the defaults, including the last User-Agent, stay.
     */
    public void cleanHeaders() {
        CUSTOM_HEADERS.clear();
    }
}
