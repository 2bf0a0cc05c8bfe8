/*
 * Lists four fixed SMTP host names. The lookup helpers compare a given host string with each
 * constant's host using a null-safe, case-sensitive match.
 */
package cn.melnorio.boot.commons.enums;

import org.apache.commons.lang3.StringUtils;

public enum MailHosts {

    SMTP_163("smtp.163.com"), SMTP_126("smtp.126.com"), SMTP_QQ("smtp.qq.com"), SMTP_ALIYUN("smtp.mxhichina.com");

    private String code;

    MailHosts(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static boolean isMail_163(String code) {
        return StringUtils.equals(SMTP_163.code, code);
    }

    public static boolean isMail_126(String code) {
        return StringUtils.equals(SMTP_126.code, code);
    }

    public static boolean isMail_QQ(String code) {
        return StringUtils.equals(SMTP_QQ.code, code);
    }

    public static boolean isMail_ALIYUN(String code) {
        return StringUtils.equals(SMTP_ALIYUN.code, code);
    }

    /**
     * Checks the four hosts in declaration order and returns the first exact match. A null or
     * unknown host returns null.
     */
    public static MailHosts getMailHost(String code) {
        if (isMail_163(code)) {
            return SMTP_163;
        }
        if (isMail_126(code)) {
            return SMTP_126;
        }
        if (isMail_QQ(code)) {
            return SMTP_QQ;
        }
        if (isMail_ALIYUN(code)) {
            return SMTP_ALIYUN;
        }
        return null;
    }

}
