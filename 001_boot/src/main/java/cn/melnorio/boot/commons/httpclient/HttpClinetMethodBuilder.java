/*
 * Collects a request's address, body, method and timeouts, then build copies them into a new
 * HttpClientMethod.
 */
package cn.melnorio.boot.commons.httpclient;

import cn.melnorio.boot.commons.enums.Encoding;
import cn.melnorio.boot.commons.http.HttpMethod;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;

public class HttpClinetMethodBuilder {

    private String address;

    private HttpEntity httpEntity;

    private HttpMethod httpMethod;

    /**
     * No with-method sets this, so every built method gets UTF8.
     */
    private Encoding encoding = Encoding.UTF8;

    /**
     * Timeouts are in milliseconds: 30 s to connect and a 60 s socket timeout unless overridden.
     */
    private Integer connectTimeout = 30 * 1000;

    private Integer socketTimeout = 60 * 1000;

    private HttpClinetMethodBuilder() {
    }

    /**
     * Each call returns a fresh builder; a builder keeps its state, so reusing one carries earlier
     * values into the next build.
     */
    public static HttpClinetMethodBuilder newinstance() {
        return new HttpClinetMethodBuilder();
    }

    public HttpClinetMethodBuilder withAddress(String address) {
        this.address = address;
        return this;
    }

    public HttpClinetMethodBuilder withHttpEntity(HttpEntity httpEntity) {
        this.httpEntity = httpEntity;
        return this;
    }

    public HttpClinetMethodBuilder withHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public HttpClinetMethodBuilder withConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpClinetMethodBuilder withSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    /**
     * Each value is copied only when present, so a null field leaves HttpClientMethod's own
     * default in place; a blank address, such as spaces only, counts as absent.
     */
    public HttpClientMethod build() {
        HttpClientMethod method = new HttpClientMethod();
        if (StringUtils.isNotBlank(address))
            method.setAddress(address);
        if (httpEntity != null)
            method.setHttpEntity(httpEntity);
        if (httpMethod != null)
            method.setHttpMethod(httpMethod);
        method.setEncoding(encoding == null ? Encoding.UTF8 : encoding);
        if (socketTimeout != null)
            method.setSocketTimeout(socketTimeout);
        if (connectTimeout != null)
            method.setConnectTimeout(connectTimeout);
        return method;
    }


}
