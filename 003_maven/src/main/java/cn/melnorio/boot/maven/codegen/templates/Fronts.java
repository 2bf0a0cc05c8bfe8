/*
 * Front-end output kinds, each tying a code to a file extension and a template file name. isH5 and
 * isJS compare codes with StringUtils.equals, and since the two codes differ, each constant
 * matches only itself.
 */
package cn.melnorio.boot.maven.codegen.templates;

import org.apache.commons.lang3.StringUtils;

public enum Fronts {

    H5("H5", ".html", "front_h5.ftl"),
    JS("JS", ".js", "front_js.ftl");

    private String code;
    private String suffix;
    private String template;

    Fronts(String code, String suffix, String template) {
        this.code = code;
        this.suffix = suffix;
        this.template = template;
    }

    public String getCode() {
        return code;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getTemplate() {
        return template;
    }

    public boolean isH5() {
        return StringUtils.equals(H5.getCode(), this.getCode());
    }

    public boolean isJS() {
        return StringUtils.equals(JS.getCode(), this.getCode());
    }

}
