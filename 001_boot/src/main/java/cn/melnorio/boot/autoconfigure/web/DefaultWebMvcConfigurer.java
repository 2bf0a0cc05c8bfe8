/*
 * Spring MVC configurer that turns the CORS settings in WJeeProperties into CORS registrations,
 * one for each routing entry returned by resolveDefaultsRoutingCors. Nothing is registered when
 * the CORS settings are absent or disabled, or when they yield no routes. List fields go through
 * CollectionUtils.tokenizeToUniqueArray, credentials through Boolean.parseBoolean, and the max age
 * through Long.parseLong.
 */
package cn.melnorio.boot.autoconfigure.web;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.web.servlet.config.annotation.CorsRegistration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 默认Web相关参数
 */
public class DefaultWebMvcConfigurer implements WebMvcConfigurer {

	/**
	 * Set by the constructor and read each time Spring MVC asks for CORS mappings.
	 */
	protected WJeeProperties properties;

	@Override
	public void addCorsMappings(CorsRegistry registry) {
		final WJeeProperties.WJeeContext context = this.properties.getContext();
		if (context.getCors() == null || !context.getCors().isEnabled()) {
			return;
		}
		Map<String, WJeeProperties.WJeeContext.CorsSetting.RoutingCors> routes = context.getCors().resolveDefaultsRoutingCors();
		if (MapUtils.isEmpty(routes)) {
			return;
		}
		// The map keys are not used; the path for each registration comes from the entry value.
		for (Map.Entry<String, WJeeProperties.WJeeContext.CorsSetting.RoutingCors> entry : routes.entrySet()) {
			this.corsCustomSettingsToConfiguration(registry, entry.getValue());
		}
	}

	private void corsCustomSettingsToConfiguration(CorsRegistry registry, WJeeProperties.WJeeContext.CorsSetting.RoutingCors routingCors) {
		final CorsRegistration corsRegistration = registry.addMapping(routingCors.getPath());
		// Boolean.parseBoolean treats anything other than "true" in any case, including null, as
		// false.
		corsRegistration.allowCredentials(Boolean.parseBoolean(routingCors.getSupportsCredentials()));
		corsRegistration.allowedMethods(CollectionUtils.tokenizeToUniqueArray(routingCors.getAllowedHttpMethods()));
		corsRegistration.allowedOrigins(CollectionUtils.tokenizeToUniqueArray(routingCors.getAllowedOrigins()));
		String allowedHttpHeaders = routingCors.getAllowedHttpHeaders();
		final String allowedExtHttpHeaders = routingCors.getAllowedExtHttpHeaders();
		if (StringUtils.isNotBlank(allowedExtHttpHeaders)) {
			// Extra headers are appended to the base list before the combined string is tokenized;
			// for example "Content-Type" plus "X-Token" becomes "Content-Type,X-Token".
			allowedHttpHeaders = allowedHttpHeaders + "," + allowedExtHttpHeaders;
		}
		corsRegistration.allowedHeaders(CollectionUtils.tokenizeToUniqueArray(allowedHttpHeaders));
		corsRegistration.exposedHeaders(CollectionUtils.tokenizeToUniqueArray(routingCors.getExposedHeaders()));
		// Long.parseLong throws NumberFormatException on a null or non-numeric value, which aborts
		// the CORS setup.
		corsRegistration.maxAge(Long.parseLong(routingCors.getPreflightMaxAge()));
	}

	public DefaultWebMvcConfigurer(final WJeeProperties properties) {
		this.properties = properties;
	}
}
