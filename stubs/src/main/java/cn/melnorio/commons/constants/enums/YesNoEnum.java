/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.constants.enums;

public enum YesNoEnum {
    YES("1"), NO("0");

    private final String code;

    YesNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static boolean isYes(String value) {
        return YES.code.equals(value);
    }
}
