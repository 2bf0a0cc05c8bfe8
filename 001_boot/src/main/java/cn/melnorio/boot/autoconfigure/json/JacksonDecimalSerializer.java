/*
 * Writes BigDecimal values as JSON strings formatted with a DecimalFormat pattern, "0.00" by
 * default. Jackson calls createContextual once per property to pick the serializer. A BigDecimal
 * property annotated with JacksonDecimalFormat, on the member or on its context, gets a new
 * instance using that annotation's pattern. All other properties get Jackson's own serializer for
 * their declared type.
 */
package cn.melnorio.boot.autoconfigure.json;

import cn.melnorio.boot.autoconfigure.annotation.JacksonDecimalFormat;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Objects;

/**
 * 自定义Decimal序列化
 *
 */
public class JacksonDecimalSerializer extends JsonSerializer<BigDecimal> implements ContextualSerializer {

    private String pattern;

    public JacksonDecimalSerializer() {
        this("0.00");
    }

    public JacksonDecimalSerializer(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public void serialize(BigDecimal value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        // A null value becomes an empty string rather than JSON null. A new DecimalFormat is built
        // on each call. For example, 3.14159 with "0.00" writes "3.14", and 2.5 writes "2.50".
        String formatValue = value == null ? "" : new DecimalFormat(pattern).format(value);
        gen.writeString(formatValue);
    }

    @Override
    public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) throws JsonMappingException {
        // Without a property, as for a root value, Jackson's null-value serializer is returned
        // instead of this one.
        if (property == null) {
            return prov.findNullValueSerializer(property);
        }
        // The match is on the exact raw class, so only properties declared as BigDecimal are
        // considered.
        if (Objects.equals(property.getType().getRawClass(), BigDecimal.class)) {
            JacksonDecimalFormat decimalFormat = property.getAnnotation(JacksonDecimalFormat.class);
            if (decimalFormat == null) {
                // A member-level annotation wins, and the context annotation is used only when the
                // member has none.
                decimalFormat = property.getContextAnnotation(JacksonDecimalFormat.class);
            }
            if (decimalFormat != null) {
                return new JacksonDecimalSerializer(decimalFormat.pattern());
            }
        }
        // Unannotated or non-BigDecimal properties fall back to Jackson's standard serializer, so
        // the "0.00" default instance doesn't format them.
        return prov.findValueSerializer(property.getType(), property);
    }
}
