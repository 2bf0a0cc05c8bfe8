/*
 * Gathers static reflection helpers: extending the native library search path at runtime, reading
 * a superclass's first generic argument, creating instances through the no-argument constructor,
 * collecting annotated fields, and extracting the intercepted method, its return type or one of
 * its annotations from an AspectJ join point. The annotation lookup goes through the method
 * lookup, and no state is kept between calls.
 */
package cn.melnorio.boot.commons.reflect;

import cn.melnorio.boot.exception.BusinessException;

import com.google.common.collect.Lists;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 反射相关功能
 *
 */
public class ReflectUtils {

    /**
     * 增加指定路径到java.library.path<br>
     * <b>注意：</b><br>
     * 这会引发sys_paths的变化，JVM在判断如果sys_paths不为空则不会重新扫描java.library.path
     *
     * @param pathToAdd 路径
     */
    public static final void addLibraryPath(String pathToAdd) {
        final Field sysPathsField;
        try {
            final String path = System.getProperty("java.library.path");
            // The new path is appended, so directories already listed are still searched first.
            System.setProperty("java.library.path", path + File.pathSeparator + pathToAdd);
            sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
            sysPathsField.setAccessible(true);
            // Clearing the cached static sys_paths makes the class loader rebuild it from
            // java.library.path at the next native library load; otherwise the property change has
            // no effect.
            sysPathsField.set(null, null);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
            throw new RuntimeException("add library path fail");
        }

    }

    /**
     * 添加CLASSPATH下的libsigar到library.path下
     */
    public static final void addLibrarySigarPath() {
        // The libsigar resource must exist at the classpath root, or getResource returns null
        // here.
        String path = ReflectUtils.class.getResource("/libsigar").getPath();
        addLibraryPath(path);
    }

    /**
     * 获取泛型类
     *
     * @param clz clz
     * @return Class
     */
    public static Class<?> getGenericClass(Class<?> clz) {
        // Returns null for null input and for Object, interfaces or primitives, which have no
        // generic superclass. It also returns null below when the superclass takes no type
        // arguments. Example: for A extends Base<String> the result is String.
        if (clz == null || clz.getGenericSuperclass() == null) {
            return null;
        }
        Type type = clz.getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            return null;
        }
        ParameterizedType parameterType = (ParameterizedType) type;
        // If the first argument is a type variable or a nested generic such as List<String>, this
        // cast throws ClassCastException.
        return (Class<?>) parameterType.getActualTypeArguments()[0];
    }

    public static final String getGenericClassName(Class<?> clz) {
        final Class<?> genericClass = getGenericClass(clz);
        return genericClass == null ? null : genericClass.getSimpleName();
    }

    /**
     * 判断是否为同一类型
     *
     * @param sourceClz  源类
     * @param compareClz 比较类
     * @return 是否为同一类型
     */
    public static final boolean isType(Class<?> sourceClz, Class<?> compareClz) {
        // Compares fully qualified names rather than Class identity, so one class loaded by two
        // class loaders counts as the same type.
        return StringUtils.equals(sourceClz.getName(), compareClz.getName());
    }

    /**
     * 实力化
     *
     * @param clz clz
     * @return T
     * @throws BusinessException Error
     */
    public static final <T> T newInstance(Class<T> clz) throws BusinessException {
        try {
            // Needs an accessible no-argument constructor. safenewInstance below wraps the same
            // failures in an unchecked RuntimeException instead.
            return clz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new BusinessException("Construct Clz Fail", e);
        }
    }

    /**
     * 初始化class实例
     *
     * @param clz 类
     * @return 实例化结果
     */
    public static final <T> T safenewInstance(Class<T> clz) {
        try {
            return clz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Construct Clz Fail", e);
        }
    }

    /**
     * 寻找设置注解的字段
     *
     * @param clz             clz
     * @param annotationClass 注解类
     * @return 结果
     */
    public static final List<Field> findAnnotationFields(Class<?> clz, Class<? extends Annotation> annotationClass) {
        List<Field> fieldList = Lists.newArrayList();
        // Covers fields of any visibility, but only those declared on clz itself, not inherited
        // ones.
        Field[] fieldArray = clz.getDeclaredFields();
        if (fieldArray == null || fieldArray.length == 0) {
            return fieldList;
        }
        for (Field field : fieldArray) {
            if (field.isAnnotationPresent(annotationClass)) {
                fieldList.add(field);
            }
        }
        return fieldList;
    }

    /**
     * 获取切面方法
     *
     * @param joinPoint joinPoint
     * @return 切面方法
     */
    public static Method getAspectJoinPointMethod(ProceedingJoinPoint joinPoint) {
        // A signature that is not a method signature makes this cast throw ClassCastException.
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        return signature.getMethod();
    }

    /**
     * 获取切面'@Around'方法的返回类型
     *
     * @param joinPoint joinPoint
     * @return return type of joinPoint
     */
    public static Class<?> getAspectJoinPointReturnType(ProceedingJoinPoint joinPoint) {
        Signature signature = joinPoint.getSignature();
        return ((MethodSignature) signature).getReturnType();
    }

    /**
     * 获取切面方法的注解实体
     *
     * @param joinPoint joinPoint
     * @param <T>       T
     * @return 注解实体
     */
    public static <T extends Annotation> T getAspectAnnotation(ProceedingJoinPoint joinPoint, Class<T> annotationClz) {
        Method method = getAspectJoinPointMethod(joinPoint);
        if (method == null) {
            return null;
        }
        // Only the method's own annotations count, not those of its declaring class.
        if (method.isAnnotationPresent(annotationClz)) {
            return method.getAnnotation(annotationClz);
        }
        return null;
    }

    /**
     * 判断方法是否存在多个注解的任意一个
     *
     * @param method 方法
     * @param clzs   注解类
     * @return 是否存在注解
     */
    @SafeVarargs
    public static boolean isAnyAnnotationPresent(Method method, Class<? extends Annotation>... clzs) {
        // The loop returns at the first annotation type present.
        if (null == clzs || clzs.length == 0) {
            return false;
        }

        for (Class<? extends Annotation> clz : clzs) {
            if (method.isAnnotationPresent(clz)) {
                return true;
            }
        }
        return false;
    }

}
