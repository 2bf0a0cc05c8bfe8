package cn.melnorio.boot.commons.string;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Jackson:
 * 1 json和object互转
 * 2 object convert
 */
public class JacksonUtils {

    /**
     * One mapper is shared by all callers. Settings changed through getMapper apply everywhere.
     */
    private static final ObjectMapper mapper = initMapper();

    /**
     * 初始化mapper
     *
     * @return mapper
     */
    private static ObjectMapper initMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Null fields are left out of the output rather than written as null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Dates are written and read as text in the pattern yyyy-MM-dd HH:mm:ss instead of numeric
        // timestamps.
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        return mapper;
    }

    public static ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * json 转 obj
     *
     * @param json json
     * @param cls  clz
     * @param <T>  T
     * @return 解析对象
     */
    public static <T> T convertObj(String json, Class<T> cls) {
        try {
            return mapper.readValue(json, cls);
        } catch (Exception e) {
            throw new RuntimeException("Json Convert Object Fail", e);
        }
    }

    /**
     * json 转 obj
     *
     * @param json json
     * @param <T>  T
     * @return 解析对象
     */
    public static <T> T fromJson(String json, TypeReference<T> reference) {
        try {
            return mapper.readValue(json, reference);
        } catch (IOException e) {
            throw new RuntimeException("Object Convert From Json Fail", e);
        }
    }

    /**
     * json 转 List
     *
     * @param json json
     * @param <T>  T
     * @return 解析对象
     */
    public static <T> List<T> convertList(String json) {
        // T is erased at runtime, so elements are not converted to the caller's type. JSON objects
        // come back as maps.
        return fromJson(json, new TypeReference<List<T>>() {
        });
    }

    /**
     * json 转 Map
     *
     * @param json json
     * @return 解析对象
     */
    public static Map<String, String> convertMap(String json) {
        // Every value must be readable as a string. A nested object or array as a value makes
        // parsing fail with a RuntimeException.
        return fromJson(json, new TypeReference<Map<String, String>>() {
        });
    }

    /**
     * 对象转json
     *
     * @param t   t
     * @param <T> t
     * @return json
     */
    public static <T> String toJson(T t) {
        try {
            return mapper.writeValueAsString(t);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Object Convert Json Fail", e);
        }
    }

    /**
     * json 转 json node
     *
     * @param json json
     * @return json node
     */
    public static JsonNode getJsonNode(String json) {
        try {
            return mapper.readValue(json, JsonNode.class);
        } catch (Exception e) {
            throw new RuntimeException("Convert JsonNode Fail", e);
        }
    }

}
