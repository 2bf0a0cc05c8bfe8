/*
 * Holds the code-generation settings for one database table and, once its column metadata is
 * attached, works out what the templates need from it. It derives the imports for column types
 * outside java.lang, the longest column name, the key column, and a qualified name or path for
 * each generated artifact. The column list is set through setTableMetaDataList, which
 * ModuleContext.afterProperties fills from a metadata loader keyed by getTable().
 * getMaxColumnLength and getKeyMetaData walk that list directly, so they need it set first;
 * getEntityImports accepts a null or empty list.
 */
package cn.melnorio.boot.maven.commons.context;

import cn.melnorio.boot.maven.codegen.templates.Templates;
import cn.melnorio.boot.maven.commons.utils.CodeGenUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EntityContext {
	private boolean enabled;
	private String modulePackage;
	private String subPackage;
	private String table;
	private String desc;
	private String prefix;
	/**
	 * Defaults to "Entity". getEntityCodeGenInfoByTemplate appends type.getSuffix() rather than
	 * this field.
	 */
	private String suffix = "Entity";
	private String queryFields;
	private boolean override;

	private boolean overrideGenerateRules = false;
	/**
	 * Starts with GenerateRules defaults: every with* flag on except withCreateInfo, and no custom
	 * templates.
	 */
	private GenerateRules generateRules = new GenerateRules();

	private List<TableMetaData> tableMetaDataList;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getModulePackage() {
		return modulePackage;
	}

	public void setModulePackage(String modulePackage) {
		this.modulePackage = modulePackage;
	}

	public String getSubPackage() {
		return subPackage;
	}

	public void setSubPackage(String subPackage) {
		this.subPackage = subPackage;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getQueryFields() {
		return queryFields;
	}

	public void setQueryFields(String queryFields) {
		this.queryFields = queryFields;
	}

	public boolean isOverride() {
		return override;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public List<TableMetaData> getTableMetaDataList() {
		return tableMetaDataList;
	}

	public void setTableMetaDataList(List<TableMetaData> tableMetaDataList) {
		this.tableMetaDataList = tableMetaDataList;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public boolean isOverrideGenerateRules() {
		return overrideGenerateRules;
	}

	public void setOverrideGenerateRules(boolean overrideGenerateRules) {
		this.overrideGenerateRules = overrideGenerateRules;
	}

	public GenerateRules getGenerateRules() {
		return generateRules;
	}

	public void setGenerateRules(GenerateRules generateRules) {
		this.generateRules = generateRules;
	}

	/**
	 * Returns the fully qualified class names of the column Java types that do not start with
	 * "java.lang". For example, java.math.BigDecimal is kept and java.lang.String is dropped.
	 * Subpackages of java.lang are dropped too. The HashSet merges columns that share a type, and
	 * iteration order is unspecified.
	 */
	public Set<String> getEntityImports() {
		Set<String> importSets = new HashSet<String>();
		if (tableMetaDataList == null || tableMetaDataList.isEmpty()) {
			return importSets;
		}
		for (TableMetaData tableMetaData : tableMetaDataList) {
			String clzName = tableMetaData.getJavaTypeClass().getName();
			if (!clzName.startsWith("java.lang")) {
				importSets.add(clzName);
			}
		}
		return importSets;
	}


	/**
	 * Joins modulePackage, mvcPackage (Java templates only) and subPackage, each followed by a
	 * dot. Blank module or sub packages are skipped. Then it adds either the name or nothing. With
	 * modulePackage "sys", mvcPackage "service", subPackage "user", prefix "User" and a type
	 * suffix "Service", the result is "sys.service.user.UserService", plus type.getFileSuffix()
	 * when needFileSufix is set. With withName false the result is "sys.service.user".
	 */
	public String getEntityCodeGenInfoByTemplate(Templates type, String mvcPackage, boolean withName, boolean needFileSufix) {
		StringBuilder builder = new StringBuilder();

		if (StringUtils.isNotBlank(modulePackage)) {
			builder.append(modulePackage).append(".");
		}
		if (type.isJava()) {
			builder.append(mvcPackage).append(".");
		}
		if (StringUtils.isNotBlank(subPackage)) {
			builder.append(subPackage).append(".");
		}

		if (withName) {
			builder.append(getPrefix()).append(type.getSuffix());
		} else {
			// package only: drop the trailing dot, no file suffix
			builder.deleteCharAt(builder.length() - 1);
			needFileSufix = false;
		}
		String fullPackage = builder.toString();
		// The conversion runs on the whole string, name included, and the file suffix is added
		// after it.
		if (type.isMapper()) {
			fullPackage = CodeGenUtils.package2Path(builder.toString());
		}
		return needFileSufix ? (fullPackage + type.getFileSuffix()) : fullPackage;
	}

	/**
	 * Returns the length of the longest column name, or 0 for an empty list. For columns "id" and
	 * "user_name" it gives 9.
	 */
	public int getMaxColumnLength() {
		int length = 0;
		for (TableMetaData metaData : getTableMetaDataList()) {
			int currentLength = metaData.getColumnName().length();
			length = currentLength > length ? currentLength : length;
		}
		return length;
	}

	/**
	 * Returns the first column flagged as key, so with several key columns only the first comes
	 * back. Returns null if none is flagged.
	 */
	public TableMetaData getKeyMetaData() {
		TableMetaData destMetaData = null;
		for (TableMetaData metaData : getTableMetaDataList()) {
			if (metaData.isKey()) {
				destMetaData = metaData;
				break;
			}
		}
		return destMetaData;
	}
}
