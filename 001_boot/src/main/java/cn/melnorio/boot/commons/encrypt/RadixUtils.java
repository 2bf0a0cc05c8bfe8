/*
 * Converts between non-negative longs and text in bases 2 to 62. Digits are taken from a fixed
 * table of 0-9, A-Z and a-z.
 */
package cn.melnorio.boot.commons.encrypt;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class RadixUtils {

    private static String STANDARD_ENCODE_TABLE_STRING = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static char[] STANDARD_ENCODE_TABLE = STANDARD_ENCODE_TABLE_STRING.toCharArray();

    /***
     * 将10进制的数字 根据指定radix 转化为其他进制的数字，用字符串表示
     * @param num
     * @param radix
     * @return
     */
    public static String encode(Long num, Integer radix) {
        Assert.isTrue(radix >= 2 && radix <= 62, "进制参数必须在2进制到62进制");
        StringBuilder builder = new StringBuilder();
        // This builds digits least-significant first, then reverses them. For 255 in base 16,
        // 255%16=15 gives 'F', then 15%16=15 gives 'F', which becomes "FF". Zero or a negative
        // number gives an empty string.
        for (Long remaining = num; remaining > 0; remaining = remaining / radix) {
            builder.append(STANDARD_ENCODE_TABLE[new Long(remaining % radix).intValue()]);
        }
        return builder.reverse().toString();
    }

    /**
     * 反解用encode(Long,Integer)方法编码的进制字符串
     * decode("XXX",radix) ==> decode(encode('10000',radix),radix)
     *
     * @param value 需要解码的字符串(必须为encode方法可以编码的字符串)，
     *              这时，这个字符串已经是encode('数字',radix)编码所产生的进制字符串了.
     */
    public static String decode(String value, Integer radix) {
        // Blank input returns null instead of a number string.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        char[] valueCharArray = value.toCharArray();
        Long result = 0l;
        BigInteger radixBigInteger = new BigInteger(radix + "");
        for (int i = 0; i < valueCharArray.length; i++) {
            int index = STANDARD_ENCODE_TABLE_STRING.indexOf(value.toCharArray()[i]);
            // Each digit is weighted by radix to the power of its place from the right: "FF" in
            // base 16 is 15×16 + 15×1 = 255, returned as "255".
            result += index * radixBigInteger.pow(valueCharArray.length - i - 1).longValue();
        }
        return result + "";
    }

}
