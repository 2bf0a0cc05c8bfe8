/*
 * Describes one table column for code generation: the database name and MyBatis jdbcType, the Java
 * property name and class, and key and extra flags. The derived getters turn these into type
 * tests, an auto-increment test and the condition text used in mapper templates.
 */
package cn.melnorio.boot.maven.commons.context;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * One column of a configured table, as the coders and templates use it.
 */
public class TableMetaData {
	private String columnName;
	private String columnType;
	private String comment;
	private String javaName;
	private Class<?> javaTypeClass;
	private String extra;
	/**
	 * A plain boolean, set by whoever fills this object, not parsed from a key string.
	 */
	private boolean key;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * The MyBatis jdbcType, e.g. VARCHAR.
	 */
	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getJavaName() {
		return javaName;
	}

	public void setJavaName(String javaName) {
		this.javaName = javaName;
	}

	public Class<?> getJavaTypeClass() {
		return javaTypeClass;
	}

	public void setJavaTypeClass(Class<?> javaTypeClass) {
		this.javaTypeClass = javaTypeClass;
	}

	/**
	 * javaTypeClass must be set before this is called.
	 */
	public String getJavaTypeClassSimpleName() {
		return javaTypeClass.getSimpleName();
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	/**
	 * Case-insensitive and null-safe, so an unset extra gives false.
	 */
	public boolean isAutoCrement() {
		return StringUtils.containsIgnoreCase(extra, "auto_increment");
	}

	/**
	 * This is an exact class match, so a subclass such as java.sql.Timestamp does not count as a
	 * date here.
	 */
	public boolean isDateType() {
		return Date.class.equals(javaTypeClass);
	}

	public boolean isStringType() {
		return String.class.equals(javaTypeClass);
	}

	/**
	 * The test of the mapper's if element: strings must also be non-empty.
	 */
	public String getMapperCondition() {
		// For a String property name this gives name != null and name != ''; for an Integer age it
		// gives only age != null.
		return javaName + " != null" + (isStringType() ? " and " + javaName + " != ''" : "");
	}
}
