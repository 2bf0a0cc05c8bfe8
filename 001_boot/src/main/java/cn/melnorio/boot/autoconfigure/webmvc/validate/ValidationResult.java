/*
 * Holds a validation outcome for Validations: a hasErrors flag, set separately, and a map of
 * messages keyed by property path, which getErrorMsg joins into one string.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import com.google.common.collect.Maps;

import java.util.Map;

public class ValidationResult {

    private boolean hasErrors = false;

    /**
     * The map is a HashMap keyed by property path, so a second message for the same path replaces
     * the first, and iteration order is not insertion order.
     */
    private Map<String, String> errorMsgMap = Maps.newHashMap();

    public boolean hasErrors() {
        return hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    public void addErrorMsg(String key, String value) {
        if (errorMsgMap == null) {
            errorMsgMap = Maps.newHashMap();
        }
        errorMsgMap.put(key, value);
    }

    public String getErrorMsg() {
        if (errorMsgMap == null || errorMsgMap.isEmpty()) {
            return "";
        }
        int index = 0;
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, String> entry : errorMsgMap.entrySet()) {
            index++;
            // Numbering is added only when there is more than one message: a single message x
            // gives "x  ", while two give "1. x  2. y  ", each entry followed by two spaces.
            if (errorMsgMap.size() > 1) {
                buffer.append(index).append(". ");
            }
            buffer.append(entry.getValue()).append("  ");
        }
        return buffer.toString();
    }

    @Override
    public String toString() {
        return "ValidationResult [hasErrors=" + hasErrors + ", errorMsg=(" + getErrorMsg() + ")]";
    }
}
