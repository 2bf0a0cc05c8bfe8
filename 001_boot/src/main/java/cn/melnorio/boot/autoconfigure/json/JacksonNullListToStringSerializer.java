/*
 * Replaces a List property with a fixed JSON string instead of its elements: emptyValue when the
 * list is empty, nonEmptyValue otherwise. Both values default to empty strings. Jackson calls
 * createContextual per property. A property declared as List and carrying
 * JacksonNullListToStringFormat, on the member or on its context, gets an instance built from that
 * annotation's two values. Other properties get Jackson's own serializer.
 */
package cn.melnorio.boot.autoconfigure.json;

import cn.melnorio.boot.autoconfigure.annotation.JacksonNullListToStringFormat;
import cn.melnorio.commons.collection.CollectionUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * 自定义空集合返回指定字符的序列化
 *
 */
public class JacksonNullListToStringSerializer extends JsonSerializer<List<?>> implements ContextualSerializer {

    private String emptyValue;

    private String nonEmptyValue;

    public JacksonNullListToStringSerializer() {
        this("", "");
    }

    public JacksonNullListToStringSerializer(String emptyValue, String nonEmptyValue) {
        this.emptyValue = emptyValue;
        this.nonEmptyValue = nonEmptyValue;
    }

    @Override
    public void serialize(List<?> value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        // The list's contents are never written, only its emptiness matters. For example, with
        // emptyValue "N" and nonEmptyValue "Y", [] writes "N" and [1, 2] writes "Y".
        String formatValue = CollectionUtils.isEmpty(value) ? emptyValue : nonEmptyValue;
        gen.writeString(formatValue);
    }

    @Override
    public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) throws JsonMappingException {
        // Without a property, such as a root value, Jackson's null-value serializer is returned.
        if (property == null) {
            return prov.findNullValueSerializer(property);
        }
        // The check is exact equality with List.class, so a field declared as ArrayList or
        // Collection falls through to the default serializer.
        if (Objects.equals(property.getType().getRawClass(), List.class)) {
            JacksonNullListToStringFormat anno = property.getAnnotation(JacksonNullListToStringFormat.class);
            if (anno == null) {
                // The annotation on the member is preferred, and the context-level one is only a
                // fallback.
                anno = property.getContextAnnotation(JacksonNullListToStringFormat.class);
            }
            if (anno != null) {
                return new JacksonNullListToStringSerializer(anno.emptyValue(), anno.nonEmptyValue());
            }
        }
        // Unmatched properties use Jackson's standard serializer for the declared type, so lists
        // there are written element by element.
        return prov.findValueSerializer(property.getType(), property);
    }
}
