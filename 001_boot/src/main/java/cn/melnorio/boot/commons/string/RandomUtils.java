/*
 * Produces random strings from one shared SecureRandom: digit-only or alphanumeric strings of a
 * chosen length, plus random UUIDs.
 */
package cn.melnorio.boot.commons.string;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

/**
 * Random
 *
 */
public class RandomUtils {

    private static final Random random = new SecureRandom();

    /**
     * 获取指定个数数字的字符串
     *
     * @param length length
     * @return 随机数
     */
    public static String getRandomNum(int length) {
        return getRandom(length, false);
    }

    /**
     * 获取指定个数的随机数字或字母字符串
     *
     * @param length      length
     * @param useAlphabet 包含字母
     * @return 随机数
     */
    public static final String getRandom(int length, boolean useAlphabet) {
        final StringBuffer buffer = new StringBuffer();
        // The pool holds 10 digits, or 62 symbols with letters, and each is drawn uniformly. A
        // length of 0 or below yields an empty string.
        final String symbols = "0123456789" + (useAlphabet ? "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" : "");
        for (int i = 0; i < length; i++) {
            buffer.append(symbols.charAt(random.nextInt(symbols.length())));
        }
        return buffer.toString();
    }

    /**
     * 生成随机主键
     */
    public static final String getUUID() {
        // This is a random (version 4) UUID in its 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

}
