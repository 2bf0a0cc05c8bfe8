/*
 * Names four text encodings. getCharset looks up the matching Charset on each call and throws if
 * the JVM does not support the name.
 */
package cn.melnorio.boot.commons.enums;

import java.nio.charset.Charset;

public enum Encoding {

    UTF8("utf-8"), GBK("gbk"), GB2312("gb2312"), GB18030("gb18030");

    private String code;

    Encoding(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public Charset getCharset() {
        return Charset.forName(getCode());
    }
}
