/*
 * Holds the connection settings from config.xml and turns them into a MySQL JDBC URL. The URL is
 * built the same way whatever the platform says.
 */
package cn.melnorio.boot.maven.commons.context;

import org.apache.commons.lang3.StringUtils;

/**
 * Database connection settings from the connection element of config.xml.
 */
public class ConnectionContext {
	private String platform;
	private String host;
	private String port;
	private String database;
	private String username;
	private String password;

	/**
	 * Compares without regard to case, so MySQL and mysql both match, and a null platform gives
	 * false.
	 */
	public boolean isMySql() {
		return StringUtils.equalsIgnoreCase("mysql", platform);
	}

	public String getURL() {
		return "jdbc:mysql://" + host + ":" + port + "/" + database
				+ "?useUnicode=true&characterEncoding=utf8&useSSL=false";
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
