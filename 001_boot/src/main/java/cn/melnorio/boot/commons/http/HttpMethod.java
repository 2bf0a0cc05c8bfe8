/*
 * Lists the HTTP verbs a request can be tagged with.
 */
package cn.melnorio.boot.commons.http;

public enum HttpMethod {

    GET, POST, HEAD, OPTIONS, PUT, PATCH, DELETE, TRACE

}
