/*
 * Holds the Spring ApplicationContext in a static field once Spring injects it, so plain static
 * helpers can reach beans, properties, events and the active profile. The same class also offers
 * standalone helpers built on Spring utilities. One resolves a cache-style key from a method's
 * arguments with SpEL, falling back to map or request lookups. Another scans classpath packages
 * for classes, optionally only those carrying an annotation. Others fetch the current servlet
 * request or AOP proxy, and encrypt text with jasypt. Every context-based helper only works after
 * the bean has been created and injected.
 */
package cn.melnorio.boot.context;

import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.enums.ProfilesEnum;
import cn.melnorio.commons.exception.BusinessException;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.lang.StringUtils;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jasypt.util.text.AES256TextEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class SpringUtils implements ApplicationContextAware, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(SpringUtils.class);

    /**
     * Shared by every static helper and written once by Spring; it stays null until this bean is
     * initialised.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringUtils.applicationContext = applicationContext;
    }

    /**
     * Throws IllegalArgumentException from the assert when called before injection, and Spring's
     * own exception when no single bean of the type exists.
     */
    public static <T> T getBean(Class<T> clz) {
        Assert.notNull(applicationContext, "applicationContext can not be null");
        return applicationContext.getBean(clz);
    }

    public static Object getBean(String name) {
        Assert.notNull(applicationContext, "applicationContext can not be null");
        return applicationContext.getBean(name);
    }

    public static void publishEvent(ApplicationEvent event) {
        // Requires the context to be injected already.
        applicationContext.publishEvent(event);
    }

    public static void publishEvent(Object event) {
        applicationContext.publishEvent(event);
    }

    /**
     * Registers an object as a singleton bean under the name, e.g. a group of the api docs found
     * after startup.
     */
    public static void registerBean(String name, Object bean) {
        ((ConfigurableApplicationContext) applicationContext).getBeanFactory().registerSingleton(name, bean);
    }

    /**
     * Returns the raw property, which is null when no profile is set and can hold a
     * comma-separated list.
     */
    public static String getEnv() {
        return SpringUtils.getProperty("spring.profiles.active");
    }

    public static boolean isEnv(ProfilesEnum env) {
        // A null profile always answers false without reading the environment.
        return env != null && ProfilesEnum.isEnv(env, getEnv());
    }

    public static String getProperty(String key) {
        // The Environment bean is looked up again on every call.
        Environment environment = SpringUtils.getBean(Environment.class);
        return environment.getProperty(key);
    }

    public static String getProperty(String key, String defaults) {
        Environment environment = SpringUtils.getBean(Environment.class);
        String property = environment.getProperty(key);
        return StringUtils.getValue(property, defaults);
    }

    public static String getAppName() {
        return getProperty("spring.application.name");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only logs; the context was already stored by setApplicationContext.
        log.info("===> finish the application context inject");
    }

    /**
     * 根据Spel表达示获取方法参数值中的对应值
     *
     * @param spelKey Spel表达示
     * @param method  方法
     * @param args    方法参数值
     * @return Spel值
     */
    @SuppressWarnings("unchecked")
    public static String parseSpelKey(String spelKey, Method method, Object[] args) {
        // Returned unchanged when evaluation throws before it is reassigned; if the expression
        // yields null and no fallback matches, the result is null rather than "".
        String parsedKey = "";
        try {
            LocalVariableTableParameterNameDiscoverer nameDiscoverer = new LocalVariableTableParameterNameDiscoverer();
            // Reads names from the class file's local variable table, which holds them only when
            // compiled with debug information; otherwise the array is null and requireNonNull
            // below throws, which the catch turns into the fallback path.
            String[] paraNameArr = nameDiscoverer.getParameterNames(method);
            // use spel analyse
            SpelExpressionParser parser = new SpelExpressionParser();
            StandardEvaluationContext context = new StandardEvaluationContext();
            // Binds each parameter as a #name variable; if args is shorter than the names, the
            // index error is also caught. For example, with save(User user) and spelKey
            // "#user.id", a user with id 7 yields "7".
            for (int i = 0; i < Objects.requireNonNull(paraNameArr).length; i++) {
                context.setVariable(paraNameArr[i], args[i]);
            }
            parsedKey = parser.parseExpression(spelKey).getValue(context, String.class);
            if (StringUtils.isNotBlank(parsedKey)) {
                return parsedKey;
            }
        } catch (Exception e) {
            // The exception itself is not logged, only the expression.
            log.error("parse spel[{}] key fail", spelKey);
        }
        // if failed by spel, try method args
        if (StringUtils.isBlank(parsedKey) && args != null && args.length > 0) {
            for (Object arg : args) {
                if (arg instanceof Map) {
                    Map<String, Object> paraMap = (Map<String, Object>) arg;
                    String paraValue = MapUtils.getValue(paraMap, spelKey);
                    if (StringUtils.isNotBlank(paraValue)) {
                        parsedKey = paraValue;
                    }
                } else if (arg instanceof HttpServletRequest) {
                    HttpServletRequest request = (HttpServletRequest) arg;
                    String paraValue = WebUtils.getValue(request, spelKey);
                    if (StringUtils.isNotBlank(paraValue)) {
                        parsedKey = paraValue;
                    }
                }
            }
        }
        return parsedKey;
    }

    /**
     * Scan the packages for classes carrying the given annotation (all classes if it is null)
     */
    @SuppressWarnings("unchecked")
    public static Set<Class<?>> findAllClasses(String scanPackages, Class<? extends Annotation> clz) {
        // The delimiter string splits on commas, semicolons, spaces, tabs and newlines, so "a.b,
        // c.d" gives two packages.
        String[] packages = CollectionUtils.tokenizeToSet(scanPackages, ",; \t\n").toArray(new String[0]);
        return findAllClasses(packages, clz);
    }

    /**
     * Scan the packages for classes carrying the given annotation (all classes if it is null)
     */
    public static Set<Class<?>> findAllClasses(String[] scanPackages, Class<? extends Annotation> clz) {
        // Results of all packages are merged into one set, so overlapping packages do not produce
        // duplicates; a null array yields an empty set.
        Set<Class<?>> classSet = Sets.newHashSet();
        if (scanPackages == null) {
            return classSet;
        }
        for (String scanPackage : scanPackages) {
            classSet.addAll(findSinglePackageClasses(scanPackage, clz));
        }
        return classSet;
    }

    private static Set<Class<?>> findSinglePackageClasses(String scanPackage, Class<? extends Annotation> clz) {
        Set<Class<?>> classSet = Sets.newHashSet();
        try {
            // A blank entry, such as one between two delimiters, contributes nothing.
            if (StringUtils.isBlank(scanPackage)) {
                return classSet;
            }
            ClassLoader loader = SpringUtils.class.getClassLoader();
            ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
            String packageResourcePath = ClassUtils.convertClassNameToResourcePath(scanPackage);
            String pattern = "classpath*:" + packageResourcePath + "/**/*.class";
            Resource[] resources = resolver.getResources(pattern);
            classSet = new HashSet<>(resources.length);
            for (Resource resource : resources) {
                // Resources whose class cannot be read or loaded come back null and are skipped by
                // both checks below.
                Class<?> clazz = loadClass(loader, resource);
                if (clz == null && clazz != null) {
                    classSet.add(clazz);
                }
                // isAnnotationPresent also counts annotations inherited from superclasses when the
                // annotation type is marked @Inherited.
                if (clz != null && clazz != null) {
                    if (clazz.isAnnotationPresent(clz)) {
                        classSet.add(clazz);
                    }
                }
            }
        } catch (IOException e) {
            // Only getResources throws IOException here, before the set is replaced, so the result
            // is then empty.
            log.error("SpringContextUtils::FindSinglePackageClasses::fail", e);
        }
        return classSet;
    }

    private static Class<?> loadClass(ClassLoader loader, Resource resource) {
        try {
            // Reads the class name from the class file's bytes and then resolves it through the
            // same loader. A new factory is made per resource, so its metadata cache is not shared
            // across resources.
            CachingMetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(loader);
            MetadataReader reader = metadataReaderFactory.getMetadataReader(resource);
            return ClassUtils.forName(reader.getClassMetadata().getClassName(), loader);
        } catch (LinkageError | ClassNotFoundException e) {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring candidate class resource " + resource + " due to " + e);
            }
        } catch (Throwable e) {
            if (log.isWarnEnabled()) {
                log.warn("Unexpected failure when loading class resource " + resource, e);
            }
        }
        return null;
    }

    public static HttpServletRequest getRequest() {
        // Attributes are bound only on threads serving a web request; elsewhere this is null and a
        // BusinessException with the 500 status code is thrown.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest httpServletRequest = servletRequestAttributes != null ? servletRequestAttributes.getRequest() : null;
        if (httpServletRequest == null) {
            throw new BusinessException(ApiStatusEnum.FAILURE_500.getCode(), "获取HttpServletRequest失败");
        }
        return httpServletRequest;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getAopProxy(T invoker) {
        // AopContext throws IllegalStateException unless proxy exposure is enabled and the call
        // runs inside an advised method.
        return (T) AopContext.currentProxy();
    }

    public static ApplicationContext context() {
        // Null until Spring has injected the context.
        return applicationContext;
    }

    /**
     * 加密内容
     *
     * @param password 密码
     * @param content  需要加密的内容
     * @return 加密后的密文
     */
    public static String jasyptEncodePBEWithHMACSHA512AndAES_256(String password, String content) {
        // A new encryptor is built per call; jasypt's AES-256 text encryptor uses a random salt,
        // so the same content encrypts to different Base64 text each time.
        AES256TextEncryptor textEncryptor = new AES256TextEncryptor();
        textEncryptor.setPassword(password);
        return textEncryptor.encrypt(content);
    }
}
