/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.lang;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON helpers (nulls left out, dates as yyyy-MM-dd HH:mm:ss); failures are unchecked.
 */
public class JacksonUtils {

    protected static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected JacksonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("toJson fail", e);
        }
    }

    public static JsonNode fromJson(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("fromJson fail", e);
        }
    }

    public static <T> T convertObj(String json, Class<T> clz) {
        try {
            return MAPPER.readValue(json, clz);
        } catch (Exception e) {
            throw new IllegalArgumentException("convertObj fail", e);
        }
    }

    /**
     * The top-level fields of a JSON object as a mutable map; a field that is no text (number,
     * object, array) is kept as its JSON. Blank input gives an empty map.
     */
    public static Map<String, String> convertMap(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isBlank(json)) {
            return map;
        }
        JsonNode root = fromJson(json);
        Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            map.put(field.getKey(), textOf(field.getValue()));
        }
        return map;
    }

    /**
     * The text of a top-level field ({"status":200} and {"status":"200"} both give "200"), null
     * when the node or field is missing.
     */
    public static String getChildNodeStringValue(JsonNode node, String field) {
        return node == null ? null : textOf(node.get(field));
    }

    private static String textOf(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        return node.isValueNode() ? node.asText() : node.toString();
    }
}
