/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.enums;

import java.util.Arrays;

/**
 * Deployment environments by their profile name.
 */
public enum ProfilesEnum {
    DEV("dev"), SIT("sit"), UAT("uat"), PROD("prod", "production");

    private final String[] codes;

    ProfilesEnum(String... codes) {
        this.codes = codes;
    }

    public String getCode() {
        return codes[0];
    }

    /**
     * Whether the environment is among the active profiles (comma-separated).
     */
    public static boolean isEnv(ProfilesEnum env, String activeProfiles) {
        if (env == null || activeProfiles == null) {
            return false;
        }
        return Arrays.stream(activeProfiles.split(","))
                .map(String::trim)
                .anyMatch(p -> Arrays.stream(env.codes).anyMatch(p::equalsIgnoreCase));
    }
}
