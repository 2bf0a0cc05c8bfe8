/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.lang;

import org.springframework.core.annotation.AnnotationUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

public class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * Whether the class (or a superclass, or a meta-annotation) carries any of the annotations.
     */
    @SafeVarargs
    public static boolean isAnyAnnotationPresent(Class<?> type, Class<? extends Annotation>... annotations) {
        return type != null && annotations != null
                && Arrays.stream(annotations).anyMatch(a -> AnnotationUtils.findAnnotation(type, a) != null);
    }

    /**
     * e.g. "a.b.Service.pay(java.lang.String,int)".
     */
    public static String getMethodSignature(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName() + "("
                + Arrays.stream(method.getParameterTypes()).map(Class::getName).collect(Collectors.joining(",")) + ")";
    }
}
