/*
 * Static access point to the Spring ApplicationContext. Spring injects the context into a static
 * field, and static helpers then use it for bean lookup, environment properties and profile
 * checks. It also evaluates SpEL keys against a method's parameter names and arguments, falling
 * back to map or request lookups. Further helpers scan classpath packages for annotated classes
 * and return the request bound to the current thread.
 */
package cn.melnorio.boot.autoconfigure.web;

import cn.melnorio.boot.commons.enums.Profiles;
import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.http.WebUtils;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * SpringContext全局对象,提供SpEL解析等功能
 */
public class SpringContextUtils implements ApplicationContextAware, InitializingBean {
	private static final Logger log = LoggerFactory.getLogger(SpringContextUtils.class);
	/**
	 * This field is shared by all static methods. It stays null until Spring calls
	 * setApplicationContext on the bean registered in WebContextConfiguration, so getBean and the
	 * property helpers called before that fail the null assertion.
	 */
	private static ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		SpringContextUtils.applicationContext = applicationContext;
	}

	public static <T> T getBean(Class<T> clz) {
		Assert.notNull(applicationContext, "applicationContext can not be null");
		return applicationContext.getBean(clz);
	}

	public static Object getBean(String name) {
		Assert.notNull(applicationContext, "applicationContext can not be null");
		return applicationContext.getBean(name);
	}

	public void publishEvent(ApplicationEvent event) {
		applicationContext.publishEvent(event);
	}

	public static String getEnv() {
		return getProperty("spring.profiles.active");
	}

	public static boolean isEnv(Profiles env) {
		// A null profile gives false without consulting the environment; the comparison itself is
		// delegated to Profiles.isEnv.
		return (env != null && Profiles.isEnv(env, getEnv()));
	}

	public static String getProperty(String key) {
		final Environment environment = getBean(Environment.class);
		return environment.getProperty(key);
	}

	public static String getProperty(String key, String defaults) {
		final Environment environment = getBean(Environment.class);
		String property = environment.getProperty(key);
		return StringUtils.getValue(property, defaults);
	}

	public static String getAppName() {
		return getProperty("spring.application.name");
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		log.info("===> finish the application context inject");
	}

	/**
	 * 解析SpEL表达式,key:表达式,兼容map,HttpServletRequest解析
	 *
	 * @param spelKey 解析的表达式key
	 * @param method  方法
	 * @param args    方法入参,参数名称通过LocalVariableTableParameterNameDiscoverer获取
	 * @return 已解析的字符串
	 */
	public static String parseSpelKey(String spelKey, Method method, Object[] args) {
		// parsedKey starts empty so that the fallback below runs when SpEL throws or yields a
		// blank value.
		String parsedKey = "";
		try {
			LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();
			// Parameter names come from the class file's local variable table and are null when it
			// was compiled without debug information; requireNonNull then throws and the map and
			// request fallback is used.
			String[] paraNameArr = discoverer.getParameterNames(method);
			// 使用SpEL进行key的解析
			ExpressionParser parser = new SpelExpressionParser();
			// SpEL上下文
			StandardEvaluationContext context = new StandardEvaluationContext();
			// 把方法参数放入SpEL上下文中
			for (int i = 0; i < Objects.requireNonNull(paraNameArr).length; i++) {
				// Each argument is exposed as a SpEL variable under its parameter name, so for
				// save(String userId) called with "42" the key "#userId" evaluates to "42".
				context.setVariable(paraNameArr[i], args[i]);
			}
			parsedKey = parser.parseExpression(spelKey).getValue(context, String.class);
			if (StringUtils.isNotBlank(parsedKey)) {
				return parsedKey;
			}
		} catch (Exception e) {
			// Only the expression is logged, not the exception, and processing continues with the
			// fallback.
			log.error("parse spel[{}] key fail", spelKey);
		}
		// The fallback uses the raw spelKey as a lookup name in every Map and HttpServletRequest
		// argument. Each non-blank hit overwrites the previous one, so the last matching argument
		// wins. For example, a Map argument giving "7" followed by a request argument giving "9"
		// yields "9".
		if (StringUtils.isBlank(parsedKey) && args != null && args.length > 0) {
			for (Object arg : args) {
				if (arg instanceof Map) {
					Map<String, Object> paraMap = (Map<String, Object>) arg;
					String paraValue = MapUtils.getValue(paraMap, spelKey);
					if (StringUtils.isNotBlank(paraValue)) {
						parsedKey = paraValue;
					}
				} else if (arg instanceof HttpServletRequest) {
					final HttpServletRequest request = (HttpServletRequest) arg;
					String paraValue = WebUtils.getValue(request, spelKey);
					if (StringUtils.isNotBlank(paraValue)) {
						parsedKey = paraValue;
					}
				}
			}
		}
		// A null result, such as SpEL evaluating to null with no argument matching, becomes the
		// empty string, so callers never receive null.
		return Objects.toString(parsedKey, "");
	}

	public static Set<Class<?>> findAllClasses(String scanPackages, Class<? extends Annotation> clz) {
		// The package list is split on the characters comma, semicolon, space, tab and newline, so
		// "a.b, c.d" scans a.b and c.d into one merged set.
		final String[] packages = CollectionUtils.tokenizeToSet(scanPackages, ",; \t\n").toArray(new String[]{});
		return findAllClasses(packages, clz);
	}

	public static Set<Class<?>> findAllClasses(String[] scanPackages, Class<? extends Annotation> clz) {
		Set<Class<?>> classSet = Sets.newHashSet();
		if (scanPackages == null || scanPackages.length == 0) {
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
			if (StringUtils.isBlank(scanPackage)) {
				return classSet;
			}
			final ClassLoader loader = SpringContextUtils.class.getClassLoader();
			final ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
			String packageResourcePath = ClassUtils.convertClassNameToResourcePath(scanPackage);
			String pattern = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + packageResourcePath + "/**/*.class";
			final Resource[] resources = resolver.getResources(pattern);
			classSet = new HashSet<>(resources.length);
			for (final Resource resource : resources) {
				final Class<?> clazz = loadClass(loader, resource);
				// A null annotation type means no filter and every loaded class is kept. Otherwise
				// a class is kept only when isAnnotationPresent finds the annotation on it
				// directly or inherited through @Inherited.
				if (clz == null && clazz != null) {
					classSet.add(clazz);
				}
				if (clz != null && clazz != null && clazz.isAnnotationPresent(clz)) {
					classSet.add(clazz);
				}
			}
		} catch (IOException e) {
			log.error("SpringContextUtils::FindSinglePackageClasses::fail", e);
		}
		return classSet;
	}

	private static Class<?> loadClass(ClassLoader loader, Resource resource) {
		try {
			final CachingMetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(loader);
			final MetadataReader reader = metadataReaderFactory.getMetadataReader(resource);
			return ClassUtils.forName(reader.getClassMetadata().getClassName(), loader);
		} catch (LinkageError | ClassNotFoundException e) {
			if (log.isDebugEnabled()) {
				log.debug("Ignoring candidate class resource " + resource + " due to " + e);
			}
			return null;
		} catch (Throwable e) {
			if (log.isWarnEnabled()) {
				log.warn("Unexpected failure when loading class resource " + resource, e);
			}
			return null;
		}
	}

	public static HttpServletRequest getRequest() {
		// Request attributes exist only on a thread bound to a request; elsewhere they are null
		// and the request is null.
		final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		final HttpServletRequest httpServletRequest = servletRequestAttributes != null ? servletRequestAttributes.getRequest() : null;
		Asserts.notNull(httpServletRequest, "获取HttpServletRequest失败");
		return httpServletRequest;
	}
}
