/*
 * Kinds of generated back-end artifact. Each pairs a name suffix with an output file extension and
 * a template file name, and the is* checks compare name suffixes ignoring case.
 */
package cn.melnorio.boot.maven.codegen.templates;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Generator Templates</p>
 */
public enum Templates {

    CONTROLLER("Controller", ".java", "controller.ftl"),
    SERVICE("Service", ".java", "service.ftl"),
    DAO("Repository", ".java", "repository.ftl"),
    DOMAIN("DTO", ".java", "model.ftl"),
    ENTITY("Entity",".java", "entity.ftl"),
    MAPPER("Mapper", ".xml", "mapper.ftl");

    /**
     * Name part such as "Controller" or "DTO". It is kept apart from fileSuffix, which holds the
     * extension, like ".java" or ".xml".
     */
    private String suffix;
    private String fileSuffix;

    private String template;

    Templates(String suffix, String fileSuffix, String template) {
        this.suffix = suffix;
        this.fileSuffix = fileSuffix;
        this.template = template;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public boolean isMapper() {
        return StringUtils.equalsIgnoreCase(getSuffix(), MAPPER.getSuffix());
    }

    public boolean isController() {
        return StringUtils.equalsIgnoreCase(getSuffix(), CONTROLLER.getSuffix());
    }

    public boolean isService() {
        return StringUtils.equalsIgnoreCase(getSuffix(), SERVICE.getSuffix());
    }

    public boolean isDao() {
        return StringUtils.equalsIgnoreCase(getSuffix(), DAO.getSuffix());
    }

    public boolean isEntity() {
        return StringUtils.equalsIgnoreCase(getSuffix(), ENTITY.getSuffix());
    }

    public boolean isDomain() {
        return StringUtils.equalsIgnoreCase(getSuffix(), DOMAIN.getSuffix());
    }

    public String getTemplate() {
        return template;
    }

    /**
     * True for every constant except MAPPER, whose output is ".xml". The five checks look only at
     * name suffixes, so the result does not depend on the file extension.
     */
    public boolean isJava() {
        return isController() || isService() || isEntity() || isDomain() || isDao();
    }
}
