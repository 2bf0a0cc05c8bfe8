package cn.melnorio.boot.commons.math;

import java.math.BigInteger;

public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {


    /**
     * <p>long转int,不丢失精度,范围外的自动抛出异常</p>
     *
     * @param value 转换值
     * @return Integer
     */
    public static final Integer longToInt(Long value) {
        //判断范围
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            // A null value fails with NullPointerException while unboxing, before this check.
            throw new RuntimeException("long value overflow integer area");
        }
        //转换
        return toInt(String.valueOf(value), 0);

    }

    /**
     * <p>判断是否小于等于</p>
     *
     * @param value      比较值1
     * @param compareVal 比较值2
     * @return 比较结果
     */
    public static final boolean let(Integer value, Integer compareVal) {
        // Two nulls count as less-or-equal. A single null is always false.
        if (value == null && compareVal == null) {
            return true;
        } else if (value == null || compareVal == null) {
            return false;
        }
        return value <= compareVal;
    }

    /**
     * <p>判断是否为空或者为0</p>
     *
     * @param value
     * @return boolean
     */
    public static final boolean isBlankZero(Integer value) {
        return value == null || value == 0;
    }

    public static BigInteger pow(final Long num, int e) {
        // BigInteger never overflows. A negative e throws ArithmeticException, and a null num
        // becomes "null", which throws NumberFormatException.
        return new BigInteger(num + "").pow(e);
    }

    /**
     * 判断两个整数是否相等
     *
     * @param numOne
     * @param numTwo
     * @return
     */
    public static boolean isSame(Long numOne, Long numTwo) {
        // Compares primitive values, because == on Long objects compares references. Null never
        // equals anything, not even null.
        if (numOne != null && numTwo != null && numOne.longValue() == numTwo.longValue()) {
            return true;
        }
        return false;
    }

    /**
     * 判断两个整数是否相等
     *
     * @param numOne
     * @param numTwo
     * @return
     */
    public static boolean isSame(Integer numOne, Integer numTwo) {
        if (numOne != null && numTwo != null && numOne.intValue() == numTwo.intValue()) {
            return true;
        }
        return false;
    }

    /**
     * 数据是否大于某个值,大于则返回值本身,小于返回默认值
     *
     * @param value
     * @param compareValue
     * @param defaultValue
     * @return
     */
    public static Integer getGtValue(Integer value, Integer compareValue, Integer defaultValue) {
        // The value must be strictly greater, so an equal value gives defaultValue. A null
        // compareValue with a non-null value throws NullPointerException.
        return value != null && value > compareValue ? value : defaultValue;
    }
}
