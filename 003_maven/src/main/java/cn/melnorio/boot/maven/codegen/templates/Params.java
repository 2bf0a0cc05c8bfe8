/*
 * String constants that name the keys of generator parameters, one per setting, such as class
 * package, model prefix and suffix, module, submodule and resource prefix.
 */
package cn.melnorio.boot.maven.codegen.templates;

/**
 * <p>Generator Params</p>
 */
public class Params {
    public static final String CLASS_PACKAGE = "classPackage";
    public static final String MODEL_DESC = "modelDesc";
    public static final String MODEL_PREFIX = "modelPrefix";
    public static final String MODEL_SUFFIX = "modelSuffix";
    public static final String DOMAIN_SUFFIX = "domainSuffix";
    public static final String CLASS_IMPORTS = "classImports";
    public static final String BASE_REQUEST_MAPPING = "baseRequestMapping";
    public static final String CLASS_METADATA_LIST = "classMetaDataList";
    public static final String CURRENT_DATETIME = "currentDateTime";
    public static final String KEY_AUTO_INCREMENT = "keyAutoIncrement";
    public static final String KEY_TYPE = "keyType";
    public static final String MODULE = "module";
    public static final String SUB_MODULE = "submodule";
    public static final String RESOURCE_PREFIX = "resourcePrefix";

    /**
     * The private constructor keeps the class from being instantiated, so the keys can only be
     * read as static constants.
     */
    private Params() {
    }
}
