/*
 * Keeps the Spring ApplicationContext in a static field once Spring hands it over, so static code
 * anywhere can look up beans by type or name. Those lookups fail fast through Assert until that
 * injection has happened. The class also resolves a key string by evaluating a SpEL expression
 * against a method's named arguments, falling back to looking the raw key up in any Map argument.
 * The class scan turns each package name into a classpath*: pattern and reads each matching .class
 * resource's metadata to get its name. It then loads the class and keeps it when no annotation
 * filter is given or the annotation is present.
 */
package cn.melnorio.boot.autoconfigure.webmvc;

import cn.melnorio.boot.commons.string.ParameterUtils;
import cn.melnorio.boot.commons.string.StringUtils;
import cn.melnorio.boot.commons.utils.CollectionUtils;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * @ 描述：Spring-Context辅助类
 */
public class SpringContextTemplate implements ApplicationContextAware, InitializingBean {

    /**
     * log for SpringContextTemplate
     */
    private static final Logger log = LoggerFactory.getLogger(SpringContextTemplate.class);

    /**
     * Static so the static helpers can reach it; it holds the context from the last
     * setApplicationContext call and stays null until Spring creates this bean, which
     * WebMvcConfiguration registers.
     */
    private static ApplicationContext applicationContext;

    /**
     * Set the ApplicationContext that this object runs in. Normally this call will be used to initialize the object. <p>Invoked after population of normal bean properties but before an init callback like InitializingBean's afterPropertiesSet or a custom init-method. Invoked after ResourceLoaderAware's setResourceLoader,
     * ApplicationEventPublisherAware's setApplicationEventPublisher and MessageSourceAware, if applicable.
     *
     * @param applicationContext applicationContext
     * @throws BeansException BeansException
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Writes the instance callback's argument into the static field, so every later static
        // call on the class sees it.
        SpringContextTemplate.applicationContext = applicationContext;
    }

    /**
     * 根据类型获取相关的bean对象
     *
     * @param clz clz
     * @param <T> T
     * @return T
     */
    public static <T> T getBean(Class<T> clz) {
        // Throws IllegalArgumentException with this message when called before Spring has injected
        // the context, e.g. from a static initializer or before this bean exists.
        Assert.notNull(applicationContext, "applicationContext can not be null");
        return applicationContext.getBean(clz);
    }

    /**
     * 根据名字来获取相关的bean对象
     *
     * @param name bean名称
     * @return Object
     */
    public static Object getBean(String name) {
        // Same guard as the type lookup; Spring's name lookup itself throws when no bean has this
        // name.
        Assert.notNull(applicationContext, "applicationContext can not be null");
        return applicationContext.getBean(name);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only logs; Spring calls it after setApplicationContext, so the message marks the point
        // where the static context is ready.
        log.info("===> finish the application context inject");
    }

    /**
     * 提取解析SPEL的KEY值
     *
     * @param spelKey SpEL
     * @return 解析后的KEY
     */
    public static String parseSpelKey(String spelKey, Method method, Object[] args) {
        // Holds the SpEL result if evaluation finished, otherwise stays empty; step two only
        // overwrites it with a non-blank Map value, so a blank or null SpEL result is returned
        // when no Map matches.
        String parsedKey = "";
        try {
            // 第一步：先进行SPEL语法的解析
            LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();
            // Names are read from the compiled class's local variable table and line up with args
            // by position, e.g. save(String id, Map m) lets '#id' evaluate to args[0]; when no
            // names are found, the loop throws and the catch sends control to step two.
            String[] paraNameArr = discoverer.getParameterNames(method);
            SpelExpressionParser parser = new SpelExpressionParser();
            StandardEvaluationContext context = new StandardEvaluationContext();
            for (int i = 0; i < paraNameArr.length; i++) {
                context.setVariable(paraNameArr[i], args[i]);
            }
            // The result is converted to String; a blank result does not return here but falls
            // through to the Map lookup.
            parsedKey = parser.parseExpression(spelKey).getValue(context, String.class);
            if (StringUtils.isNotBlank(parsedKey)) {
                return parsedKey;
            }
        } catch (Exception e) {
            // Any exception in step one, whether from name discovery, a syntax error or
            // evaluation, is logged without the stack trace and swallowed so the fallback still
            // runs.
            log.error("parse spel[{}] key fail", spelKey);
        }
        // 第二步：尝试以普通对象的形式来解析KEY参数
        if (args != null && args.length > 0) {
            // Every Map argument is checked and a later non-blank match overwrites an earlier one,
            // so the last matching Map wins; non-Map arguments are ignored.
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Map) {
                    // Unchecked cast: the Map is assumed to have String keys.
                    Map<String, Object> paraMap = (Map<String, Object>) args[i];
                    String paraValue = ParameterUtils.getValue(paraMap, spelKey, true);
                    if (StringUtils.isNotBlank(paraValue)) {
                        parsedKey = paraValue;
                    }
                }
            }
        }
        return parsedKey;
    }

    /**
     * 找出所有的开启了注解的类(有默认版本)
     *
     * @param scanPackages 待扫描的包路径
     * @return 所有被扫描到的类
     */
    public static Set<Class<?>> findAllClasses(String scanPackages, Class<? extends Annotation> clz) {
        // Splits on the comma, semicolon, space, tab and newline delimiters given here, e.g. "a.b,
        // c.d" yields the packages a.b and c.d.
        String[] packages = CollectionUtils.tokenizeToUniqueArray(scanPackages, ",; \t\n");
        return findAllClasses(packages, clz);
    }

    /**
     * 找出所有的开启了注解的类(自定义版本)
     *
     * @param scanPackages 待扫描的包路径数组
     * @return 所有被扫描到的类
     */
    public static Set<Class<?>> findAllClasses(String[] scanPackages, Class<? extends Annotation> clz) {
        Set<Class<?>> classSet = Sets.newHashSet();
        // A null or empty array returns an empty mutable set rather than null.
        if (scanPackages == null || scanPackages.length == 0) {
            return classSet;
        }
        // 遍历整个包集合
        for (String scanPackage : scanPackages) {
            // Results merge into one set, so a class found under overlapping packages such as a.b
            // and a.b.c appears once.
            classSet.addAll(findSinglePackageClasses(scanPackage, clz));
        }
        return classSet;
    }

    /**
     * 在给定的单个包下找出所有的开启了注解的类
     *
     * @param scanPackage 待扫描的包路径
     * @return 所有被扫描到的类
     */
    private static Set<Class<?>> findSinglePackageClasses(String scanPackage, Class<? extends Annotation> clz) {
        Set<Class<?>> classSet = Sets.newHashSet();
        try {
            if (StringUtils.isBlank(scanPackage)) {
                return classSet;
            }
            // 利用类加载器将给的包路径转换成资源路径
            ClassLoader loader = SpringContextTemplate.class.getClassLoader();
            ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
            String packageResourcePath = ClassUtils.convertClassNameToResourcePath(scanPackage);
            String pattern = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + packageResourcePath + "/**/*.class";
            Resource[] resources = resolver.getResources(pattern);
            // Sized to the resource count; an IOException from getResources happens before this
            // line, so the catch returns the empty set.
            classSet = new HashSet<>(resources.length);
            // 遍历到所有资源，进行对应的类加载
            for (Resource resource : resources) {
                // 加载单个类
                Class<?> clazz = loadClass(loader, resource);
                // A null annotation means no filter, so every class that loads is kept; classes
                // that failed to load come back null and are skipped in both branches.
                if (clz == null && clazz != null) {
                    classSet.add(clazz);
                }
                // isAnnotationPresent also reports @Inherited annotations from superclasses, so
                // subclasses of an annotated class can match.
                if (clz != null && clazz != null && clazz.isAnnotationPresent(clz)) {
                    classSet.add(clazz);
                }
            }
        } catch (IOException e) {
            log.error("SpringContextUtils::FindSinglePackageClasses::fail", e);
        }
        return classSet;
    }

    /**
     * 加载类
     *
     * @param loader   类加载器
     * @param resource 其中一个资源
     * @return 返回加载到的类
     */
    private static Class<?> loadClass(ClassLoader loader, Resource resource) {
        try {
            // A new factory per resource, so its metadata cache is not shared between calls; the
            // class name is read from the class file's metadata before the class itself is loaded.
            CachingMetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(loader);
            // 利用CachingMetadataReaderFactory获取对应的class的元数据
            MetadataReader reader = metadataReaderFactory.getMetadataReader(resource);
            // 根据该元数据获取到对应的类
            return ClassUtils.forName(reader.getClassMetadata().getClassName(), loader);
        } catch (LinkageError | ClassNotFoundException ex) {
            // Classes with missing dependencies or link failures are expected in broad scans, so
            // they are only noted at debug level and yield null.
            if (log.isDebugEnabled()) {
                log.debug("Ignoring candidate class resource " + resource + " due to " + ex);
            }
        } catch (Throwable ex) {
            if (log.isWarnEnabled()) {
                log.warn("Unexpected failure when loading class resource " + resource, ex);
            }
        }
        // Null tells findSinglePackageClasses to skip this resource.
        return null;
    }

}
