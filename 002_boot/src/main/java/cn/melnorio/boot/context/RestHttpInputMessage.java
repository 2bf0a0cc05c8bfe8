/*
 * Holds the headers and body stream it is given and returns them unchanged, so a replaced body can
 * be passed on as an HttpInputMessage.
 */
package cn.melnorio.boot.context;

import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;

/**
 * 替换后的请求体(如解密后的JSON)
 */
public class RestHttpInputMessage implements HttpInputMessage {

    private final HttpHeaders headers;
    private final InputStream body;

    public RestHttpInputMessage(HttpHeaders headers, InputStream body) {
        this.headers = headers;
        this.body = body;
    }

    @Override
    public InputStream getBody() {
        // The stream is not wrapped; the same instance is returned on every call.
        return body;
    }

    @Override
    public HttpHeaders getHeaders() {
        return headers;
    }
}
