/*
 * Maps a comma-separated active-profile string to one of four environments.
 */
package cn.melnorio.boot.commons.enums;

import cn.melnorio.commons.collection.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum Profiles {

    DEV("dev", "DEV开发环境"),

    SIT("sit", "SIT测试环境"),

    UAT("uat", "UAT测试环境"),

    PROD("production", "生产环境"),
    ;

    private String code;

    private String desc;

    Profiles(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns true only when the environment chosen by getProfile has the same code as the given
     * profile, ignoring case. Blank input returns false.
     */
    public static boolean isEnv(Profiles profile, String activeProfile) {
        if (StringUtils.isBlank(activeProfile)) {
            return false;
        }
        Profiles realProfile = getProfile(activeProfile);
        return realProfile != null && StringUtils.equalsIgnoreCase(profile.getCode(), realProfile.getCode());
    }

    public static Profiles getProfile(String activeProfile) {

        // An empty token list returns null, the same as a string with no known profile.
        List<String> tokenList = CollectionUtils.tokenizeToList(activeProfile, ",");
        if (CollectionUtils.isEmpty(tokenList)) {
            return null;
        }
        // The checks run in a fixed priority: dev, then sit, then uat, then production. So
        // "production,dev" resolves to DEV.
        if (tokenList.contains(DEV.getCode())) {
            return DEV;
        } else if (tokenList.contains(SIT.getCode())) {
            return SIT;
        } else if (tokenList.contains(UAT.getCode())) {
            return UAT;
        } else if (tokenList.contains(PROD.getCode()) || tokenList.contains("prod")) {
            return PROD;
        }
        return null;
    }
}
