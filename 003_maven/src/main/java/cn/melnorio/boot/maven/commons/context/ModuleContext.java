/*
 * Groups the entity contexts of one module together with module-level switches (enabled, ORM name,
 * readFromDB, generate). It loads each entity's column metadata through afterProperties. Entities
 * must be added first, and afterProperties must run before EntityContext methods that read the
 * column list.
 */
package cn.melnorio.boot.maven.commons.context;

import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;
import cn.melnorio.boot.maven.commons.loader.MetaLoader;
import cn.melnorio.boot.maven.commons.loader.MetaLoaderFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ModuleContext {
	private boolean enabled;
	private String orm;
	private boolean readFromDB;
	private boolean generate;

	/**
	 * Null until the first addEntity or setEntityContextList call.
	 */
	private List<EntityContext> entityContextList;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getOrm() {
		return orm;
	}

	public void setOrm(String orm) {
		this.orm = orm;
	}

	public boolean isReadFromDB() {
		return readFromDB;
	}

	public void setReadFromDB(boolean readFromDB) {
		this.readFromDB = readFromDB;
	}

	public boolean isGenerate() {
		return generate;
	}

	public void setGenerate(boolean generate) {
		this.generate = generate;
	}

	public List<EntityContext> getEntityContextList() {
		return entityContextList;
	}

	public void setEntityContextList(List<EntityContext> entityContextList) {
		this.entityContextList = entityContextList;
	}

	/**
	 * Creates the list on first use. Duplicates are allowed. When a list was set through
	 * setEntityContextList, entities are appended to that same list object.
	 */
	public void addEntity(EntityContext entityContext) {
		if (entityContextList == null) {
			entityContextList = new ArrayList<EntityContext>();
		}
		entityContextList.add(entityContext);
	}

	/**
	 * For each entity, replaces its column list with what the loader returns for its table name.
	 * With no entities it returns early and never obtains a loader. An exception from the loader
	 * stops the loop, leaving only the earlier entities filled.
	 */
	public void afterProperties() throws CodeGenException {
		if (entityContextList == null || entityContextList.isEmpty()) {
			return;
		}
		MetaLoader metaLoader = MetaLoaderFactory.getLoader();

		for (EntityContext entityContext : entityContextList) {
			entityContext.setTableMetaDataList(metaLoader.getTableMetaData(entityContext.getTable()));
		}
	}

	public boolean existsEntities() {
		return entityContextList != null && !entityContextList.isEmpty();
	}

	/**
	 * Case-insensitive comparison, so "MyBatis" matches. A null or any other ORM value makes both
	 * this and isOrmJpa false.
	 */
	public boolean isOrmMyBatis() {
		return StringUtils.equalsIgnoreCase("mybatis", orm);
	}

	public boolean isOrmJpa() {
		return StringUtils.equalsIgnoreCase("jpa", orm);
	}
}
