/*
 * Static string helpers used by code generation. They build getter and setter names, turn package
 * names and slash paths into platform paths, and convert underscore column names to camelCase.
 * They also strip column types down to their base name and pad or split strings. The private
 * constructor prevents instances. Blank input gives "" or null, depending on the method.
 */
package cn.melnorio.boot.maven.commons.utils;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * 代码生成工具类
 *
 */
public class CodeGenUtils {

    private CodeGenUtils() {
    }

    /**
     * generate java getter method
     *
     * @param fieldName
     * @return
     */
    public static String generateGetMethodName(String fieldName) {
        // For example, "userName" gives "getUserName".
        return "get" + StringUtils.capitalize(fieldName);
    }

    /**
     * generate java setter method
     *
     * @param fieldName
     * @return
     */
    public static String generateSetMethodName(String fieldName) {
        return "set" + StringUtils.capitalize(fieldName);
    }


    /**
     * convert package to path
     *
     * @param packageName
     * @return
     */
    public static final String package2Path(String packageName) {
        if (StringUtils.isBlank(packageName))
            return "";
        // For example, "a.b.c" gives "a/b/c" on Unix and "a\b\c" on Windows.
        return packageName.replace(".", File.separator);
    }


    /**
     * 路径分隔符
     *
     * @return
     */
    public static final String separator(String path) {
        return path.replace("/", File.separator);
    }


    /**
     * 字段名转java属性名类
     *
     * @param fieldName
     * @return
     */
    public static String columnFieldToJava(String fieldName) {
        if (StringUtils.isBlank(fieldName))
            return null;

        // StringTokenizer skips empty tokens, so repeated, leading or trailing underscores have no
        // effect. For example, "USER__NAME_" gives "user" + "Name" = "userName".
        StringTokenizer tokenizer = new StringTokenizer(fieldName, "_");
        int index = 0;
        StringBuilder result = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            String value = tokenizer.nextToken();
            if (index == 0) {
                result.append(value.toLowerCase());
            } else {
                result.append(StringUtils.capitalize(value.toLowerCase()));
            }
            index++;
        }


        return result.toString();
    }


    public static boolean isType(Class<?> sourceClz, Class<?> compareClz) {
        if (sourceClz == null || compareClz == null)
            return false;
        // Classes are compared by name only, so two classes with the same name from different
        // class loaders count as equal.
        return StringUtils.equals(sourceClz.getName(), compareClz.getName());
    }


    public static String getValue(String value) {
        // Non-blank text is trimmed. Null or whitespace gives "".
        return StringUtils.isBlank(value) ? "" : value.trim();
    }

    /**
     * 格式化字段类型为通用类型,eg:char() varchar() nvarchar()
     *
     * @param value
     * @return
     */
    public static final String treatColumnType(String value) {
        if (StringUtils.isBlank(value))
            return null;

        //unsigned处理，兼容mysql
        return value.replaceAll("\\(.*\\)|unsigned|UNSIGNED", "").trim().toUpperCase();
    }


    /**
     * 获取子包路径
     *
     * @param subpackage
     * @return
     */
    public static String getPadSubPackage(String subpackage) {
        // For example, "dao" gives ".dao", ready to append to a base package.
        return StringUtils.isBlank(subpackage) ? "" : ("." + subpackage);
    }


    /**
     * 字符串rpad
     *
     * @param value       待pad的字符串
     * @param totalLength pad到多长
     * @param padChar     pad字符
     * @return pad的结果
     */
    public static String rpad(String value, int totalLength, String padChar) {
        String trimmed = StringUtils.isBlank(value) ? "" : value.trim();
        // totalLength is the final length, measured after trimming. For example, rpad(" ab", 5,
        // "*") gives "ab***". Longer values come back trimmed but not cut.
        Integer padLngth = totalLength - trimmed.length();
        if (padLngth <= 0)
            return trimmed;
        StringBuilder builder = new StringBuilder();
        builder.append(trimmed);
        for (int i = 0; i < padLngth; i++) {
            builder.append(padChar);
        }
        return builder.toString();
    }


    /**
     * 字符串lpad
     *
     * @param value     待pad的字符串
     * @param padLength pad长度
     * @param padChar   pad字符
     * @return pad的结果
     */
    public static String lpad(String value, int padLength, String padChar) {
        String text = StringUtils.isBlank(value) ? "" : value;
        // Unlike rpad, padLength counts the pad characters added rather than the total length, and
        // the value is not trimmed. For example, lpad("ab", 3, "-") gives "---ab".
        if (padLength <= 0)
            return text;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < padLength; i++) {
            builder.append(padChar);
        }
        builder.append(text);
        return builder.toString();
    }


    /**
     * 按照大写拆分字符串
     *
     * @param value
     * @return
     */
    public static String[] splitWithUpperCase(String value) {
        // A split happens before every capital letter except one at the very start. For example,
        // "UserName" gives ["User", "Name"] and "ABC" gives ["A", "B", "C"].
        return StringUtils.isBlank(value) ? null : value.split("(?<!^)(?=[A-Z])");
    }


}
