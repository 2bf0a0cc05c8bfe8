package cn.melnorio.boot.commons.math;

import cn.melnorio.boot.commons.string.RegExpUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * 数值工具类
 */
public class DecimalUtils {

    /**
     * 获取小数
     *
     * @param value
     * @return
     */
    public static BigDecimal getDeciaml(String value) {
        // Blank or non-matching text yields 0 rather than an exception, so "abc" and "0" give the
        // same result.
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        if (!RegExpUtils.isWildDecimal(value.trim())) {
            return BigDecimal.ZERO;
        }
        // The text is trimmed here because the pattern was tested on trimmed text.
        return new BigDecimal(value.trim());
    }

    /**
     * 数值范围
     *
     * @param value
     * @param min
     * @param max
     * @return
     */
    public static boolean size(String value, String min, String max) {
        BigDecimal bdValue = DecimalUtils.getDeciaml(value);
        BigDecimal bdMin = DecimalUtils.getDeciaml(min);
        BigDecimal bdMax = DecimalUtils.getDeciaml(max);
        // Both ends are inclusive. Unparsable bounds count as 0, so size("5", "x", "10") is true.
        return gte(bdValue, bdMin) && lte(bdValue, bdMax);
    }

    /**
     * 一个数是否大于另一个
     *
     * @param one
     * @param two
     * @return
     */
    public static boolean gt(BigDecimal one, BigDecimal two) {
        return one.compareTo(two) > 0;
    }

    /**
     * 一个数是否小于另一个
     *
     * @param one
     * @param two
     * @return
     */
    public static boolean lt(BigDecimal one, BigDecimal two) {
        return one.compareTo(two) < 0;
    }

    /**
     * 一个数是否大于等于另一个
     *
     * @param one
     * @param two
     * @return
     */
    public static boolean gte(BigDecimal one, BigDecimal two) {
        return one.compareTo(two) >= 0;
    }


    /**
     * 一个数是否小于等于另一个
     *
     * @param one
     * @param two
     * @return
     */
    public static boolean lte(BigDecimal one, BigDecimal two) {
        return one.compareTo(two) <= 0;
    }

    /**
     * 格式化钱
     *
     * @param decimal
     * @return
     */
    public static String formatMoney(BigDecimal decimal) {
        return formatDecimal(decimal, 2);
    }

    /**
     * 格式化小数
     *
     * @param decimal
     * @return
     */
    public static String formatDecimal(BigDecimal decimal, int scale) {
        BigDecimal value = decimal == null ? BigDecimal.ZERO : decimal;
        // HALF_UP with scale 2 turns 1.005 into "1.01". A null value formats as "0.00".
        return String.valueOf(value.setScale(scale, RoundingMode.HALF_UP));
    }

}
