/*
 * Holds the project's source locations and package names, returning a default whenever a package
 * name or the MyBatis location is blank (null, empty or whitespace). Source paths are built by
 * plain string concatenation with no separators added, so srcLocation must end with "/". For
 * example, "src/" gives "src/main/java/" and "src/main/resources/".
 */
package cn.melnorio.boot.maven.commons.context;

import org.apache.commons.lang3.StringUtils;

public class ProjectContext {
	private String srcLocation;
	private String configLocation;

	private String projectPackage;
	private String webPackage;
	private String entityPackage;
	private String servicePackage;
	private String daoPackage;
	private String domainPackage;

	private String mybatisLocation;
	private String jsLocation;
	private String htmlLocation;

	public String getSrcLocation() {
		return srcLocation;
	}

	public void setSrcLocation(String srcLocation) {
		this.srcLocation = srcLocation;
	}

	public String getProjectPackage() {
		// Blank falls back to "com.wjee.works".
		return StringUtils.isBlank(projectPackage) ? "com.wjee.works" : projectPackage;
	}

	public void setProjectPackage(String projectPackage) {
		this.projectPackage = projectPackage;
	}

	/**
	 * The web, entity, service, DAO and domain package getters follow the same blank-to-default
	 * rule; the DAO default is "repository".
	 */
	public String getWebPackage() {
		return StringUtils.isBlank(webPackage) ? "web" : webPackage;
	}

	public void setWebPackage(String webPackage) {
		this.webPackage = webPackage;
	}

	public String getEntityPackage() {
		return StringUtils.isBlank(entityPackage) ? "entity" : entityPackage;
	}

	public void setEntityPackage(String entityPackage) {
		this.entityPackage = entityPackage;
	}

	public String getServicePackage() {
		return StringUtils.isBlank(servicePackage) ? "service" : servicePackage;
	}

	public void setServicePackage(String servicePackage) {
		this.servicePackage = servicePackage;
	}

	public String getDaoPackage() {
		return StringUtils.isBlank(daoPackage) ? "repository" : daoPackage;
	}

	public void setDaoPackage(String daoPackage) {
		this.daoPackage = daoPackage;
	}

	public String getDomainPackage() {
		return StringUtils.isBlank(domainPackage) ? "domain" : domainPackage;
	}

	public void setDomainPackage(String domainPackage) {
		this.domainPackage = domainPackage;
	}

	/**
	 * The default is a relative resource folder that already ends with a slash.
	 */
	public String getMybatisLocation() {
		return StringUtils.isBlank(mybatisLocation) ? "spring/mybatis/" : mybatisLocation;
	}

	public void setMybatisLocation(String mybatisLocation) {
		this.mybatisLocation = mybatisLocation;
	}

	public String getSrcJavaPath() {
		return getSrcLocation() + "main/java/";
	}

	public String getSrcResourcesPath() {
		return getSrcLocation() + "main/resources/";
	}

	public String getConfigLocation() {
		return configLocation;
	}

	public void setConfigLocation(String configLocation) {
		this.configLocation = configLocation;
	}

	/**
	 * With srcLocation "src/" this gives "src/main/resources/codegen/templates/".
	 */
	public String getCustomTemplatesPath() {
		return getSrcResourcesPath() + "codegen/templates/";
	}

	/**
	 * Unlike the package getters, this has no fallback. It appends jsLocation to the resources
	 * path, so "static/js/" gives "src/main/resources/static/js/".
	 */
	public String getJsLocation() {
		return getSrcResourcesPath() + jsLocation;
	}

	public void setJsLocation(String jsLocation) {
		this.jsLocation = jsLocation;
	}

	/**
	 * Built like getJsLocation, also with no fallback for a blank htmlLocation.
	 */
	public String getHtmlLocation() {
		return getSrcResourcesPath() + htmlLocation;
	}

	public void setHtmlLocation(String htmlLocation) {
		this.htmlLocation = htmlLocation;
	}
}
