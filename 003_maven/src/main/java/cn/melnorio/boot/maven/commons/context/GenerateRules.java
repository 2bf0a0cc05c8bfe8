/*
 * Per-entity switches for which artifacts to generate: controller, service, domain, entity,
 * MyBatis, DAO, H5 page and JS. For each of these except MyBatis there is also a flag for using a
 * custom template and that template's name. Fields hold their initial values until set. Every
 * with* flag starts true except withCreateInfo, every custom flag starts false, and every template
 * name starts null. The setters store values as given and do not check that a custom flag has a
 * matching name. The copy constructor builds an independent instance, so per-entity changes do not
 * affect the shared source.
 */
package cn.melnorio.boot.maven.commons.context;

public class GenerateRules {
	/**
	 * Controller group: generate or not, use a custom template or not, and the custom template's
	 * name.
	 */
	private boolean withController = true;
	private boolean customControllerTemplate = false;
	private String customControllerTemplateName;

	/**
	 * Service group, with the same three settings as the controller group.
	 */
	private boolean withService = true;
	private boolean customServiceTemplate = false;
	private String customServiceTemplateName;

	/**
	 * Domain group, with the same three settings.
	 */
	private boolean withDomain = true;
	private boolean customDomainTemplate = false;
	private String customDomainTemplateName;

	/**
	 * Entity group; besides the usual three settings it has withCreateInfo.
	 */
	private boolean withEntity = true;
	/**
	 * The only with* flag that starts false.
	 */
	private boolean withCreateInfo = false;
	private boolean customEntityTemplate = false;
	private String customEntityTemplateName;

	/**
	 * MyBatis has an on/off switch only, with no custom template flag or name.
	 */
	private boolean withMybatis = true;

	/**
	 * DAO group, with the same three settings as the controller group.
	 */
	private boolean withDao = true;
	private boolean customDaoTemplate = false;
	private String customDaoTemplateName;

	/**
	 * H5 page group, with the same three settings.
	 */
	private boolean withH5 = true;
	private boolean customH5Template = false;
	private String customH5TemplateName;

	/**
	 * JS group, with the same three settings.
	 */
	private boolean withJs = true;
	private boolean customJsTemplate = false;
	private String customJsTemplateName;

	public void setWithController(boolean withController) {
		this.withController = withController;
	}

	public void setCustomControllerTemplate(boolean customControllerTemplate) {
		this.customControllerTemplate = customControllerTemplate;
	}

	public void setCustomControllerTemplateName(String customControllerTemplateName) {
		this.customControllerTemplateName = customControllerTemplateName;
	}

	public void setWithService(boolean withService) {
		this.withService = withService;
	}

	public void setCustomServiceTemplate(boolean customServiceTemplate) {
		this.customServiceTemplate = customServiceTemplate;
	}

	public void setCustomServiceTemplateName(String customServiceTemplateName) {
		this.customServiceTemplateName = customServiceTemplateName;
	}

	public void setWithDomain(boolean withDomain) {
		this.withDomain = withDomain;
	}

	public void setCustomDomainTemplate(boolean customDomainTemplate) {
		this.customDomainTemplate = customDomainTemplate;
	}

	public void setCustomDomainTemplateName(String customDomainTemplateName) {
		this.customDomainTemplateName = customDomainTemplateName;
	}

	public void setWithEntity(boolean withEntity) {
		this.withEntity = withEntity;
	}

	public void setWithCreateInfo(boolean withCreateInfo) {
		this.withCreateInfo = withCreateInfo;
	}

	public void setCustomEntityTemplate(boolean customEntityTemplate) {
		this.customEntityTemplate = customEntityTemplate;
	}

	public void setCustomEntityTemplateName(String customEntityTemplateName) {
		this.customEntityTemplateName = customEntityTemplateName;
	}

	public void setWithMybatis(boolean withMybatis) {
		this.withMybatis = withMybatis;
	}

	public void setWithDao(boolean withDao) {
		this.withDao = withDao;
	}

	public void setCustomDaoTemplate(boolean customDaoTemplate) {
		this.customDaoTemplate = customDaoTemplate;
	}

	public void setCustomDaoTemplateName(String customDaoTemplateName) {
		this.customDaoTemplateName = customDaoTemplateName;
	}

	public void setWithH5(boolean withH5) {
		this.withH5 = withH5;
	}

	public void setCustomH5Template(boolean customH5Template) {
		this.customH5Template = customH5Template;
	}

	public void setCustomH5TemplateName(String customH5TemplateName) {
		this.customH5TemplateName = customH5TemplateName;
	}

	public void setWithJs(boolean withJs) {
		this.withJs = withJs;
	}

	public void setCustomJsTemplate(boolean customJsTemplate) {
		this.customJsTemplate = customJsTemplate;
	}

	public void setCustomJsTemplateName(String customJsTemplateName) {
		this.customJsTemplateName = customJsTemplateName;
	}

	public boolean isWithController() {
		return withController;
	}

	public boolean isCustomControllerTemplate() {
		return customControllerTemplate;
	}

	public String getCustomControllerTemplateName() {
		return customControllerTemplateName;
	}

	public boolean isWithService() {
		return withService;
	}

	public boolean isCustomServiceTemplate() {
		return customServiceTemplate;
	}

	public String getCustomServiceTemplateName() {
		return customServiceTemplateName;
	}

	public boolean isWithDomain() {
		return withDomain;
	}

	public boolean isCustomDomainTemplate() {
		return customDomainTemplate;
	}

	public String getCustomDomainTemplateName() {
		return customDomainTemplateName;
	}

	public boolean isWithEntity() {
		return withEntity;
	}

	public boolean isWithCreateInfo() {
		return withCreateInfo;
	}

	public boolean isCustomEntityTemplate() {
		return customEntityTemplate;
	}

	public String getCustomEntityTemplateName() {
		return customEntityTemplateName;
	}

	public boolean isWithMybatis() {
		return withMybatis;
	}

	public boolean isWithDao() {
		return withDao;
	}

	public boolean isCustomDaoTemplate() {
		return customDaoTemplate;
	}

	public String getCustomDaoTemplateName() {
		return customDaoTemplateName;
	}

	public boolean isWithH5() {
		return withH5;
	}

	public boolean isCustomH5Template() {
		return customH5Template;
	}

	public String getCustomH5TemplateName() {
		return customH5TemplateName;
	}

	public boolean isWithJs() {
		return withJs;
	}

	public boolean isCustomJsTemplate() {
		return customJsTemplate;
	}

	public String getCustomJsTemplateName() {
		return customJsTemplateName;
	}

	/**
	 * Leaves every field at its initializer value.
	 */
	public GenerateRules() {

	}

	/**
	 * Copies all 23 fields through the setters, group by group in declaration order. Booleans are
	 * copied by value, and template names are shared String references, which cannot change. A
	 * field added to the class must be copied here too, or copies will silently keep its initial
	 * value. Passing null throws a NullPointerException on the first getter call.
	 */
	public GenerateRules(GenerateRules rules) {
		setWithController(rules.isWithController());
		setCustomControllerTemplate(rules.isCustomControllerTemplate());
		setCustomControllerTemplateName(rules.getCustomControllerTemplateName());

		setWithService(rules.isWithService());
		setCustomServiceTemplate(rules.isCustomServiceTemplate());
		setCustomServiceTemplateName(rules.getCustomServiceTemplateName());

		setWithDomain(rules.isWithDomain());
		setCustomDomainTemplate(rules.isCustomDomainTemplate());
		setCustomDomainTemplateName(rules.getCustomDomainTemplateName());

		setWithEntity(rules.isWithEntity());
		setWithCreateInfo(rules.isWithCreateInfo());
		setCustomEntityTemplate(rules.isCustomEntityTemplate());
		setCustomEntityTemplateName(rules.getCustomEntityTemplateName());

		setWithMybatis(rules.isWithMybatis());

		setWithDao(rules.isWithDao());
		setCustomDaoTemplate(rules.isCustomDaoTemplate());
		setCustomDaoTemplateName(rules.getCustomDaoTemplateName());

		setWithH5(rules.isWithH5());
		setCustomH5Template(rules.isCustomH5Template());
		setCustomH5TemplateName(rules.getCustomH5TemplateName());

		setWithJs(rules.isWithJs());
		setCustomJsTemplate(rules.isCustomJsTemplate());
		setCustomJsTemplateName(rules.getCustomJsTemplateName());
	}
}
