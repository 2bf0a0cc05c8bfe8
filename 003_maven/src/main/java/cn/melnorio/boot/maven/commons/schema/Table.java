/*
 * Groups a table's name, description and columns from the data dictionary.
 */
package cn.melnorio.boot.maven.commons.schema;

import java.util.List;

/**
 * A table of the data dictionary.
 */
public class Table {
	private String name;
	private String desc;
	/**
	 * Whatever list is set is stored as it is; null stays null.
	 */
	private List<Column> columns;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}
}
