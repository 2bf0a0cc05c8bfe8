/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.enums;

public enum TokenTypeEnum {
    ACCESS_TOKEN, REFRESH_TOKEN;

    /**
     * Whether a token's "TokenType" claim (the name of this constant) is this type.
     */
    public boolean match(String value) {
        return name().equals(value);
    }
}
