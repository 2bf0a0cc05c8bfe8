/*
 * Holds one column's details from the database's data dictionary as plain strings, with no parsing
 * or checks.
 */
package cn.melnorio.boot.maven.commons.schema;

/**
 * A column of the data dictionary, with the values "show full columns" reports.
 */
public class Column {
	/**
	 * The column name.
	 */
	private String field;
	private String type;
	private String nullable;
	/**
	 * Kept as the reported text, unlike the boolean key of TableMetaData.
	 */
	private String key;
	/**
	 * The default value as text; it may be null when none was reported.
	 */
	private String defaults;
	private String extra;
	private String comment;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNullable() {
		return nullable;
	}

	public void setNullable(String nullable) {
		this.nullable = nullable;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDefaults() {
		return defaults;
	}

	public void setDefaults(String defaults) {
		this.defaults = defaults;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
