/*
 * Carries mail-sending settings read from one mailConfig row: recipients (to, cc, cci), sender
 * fields, server url and password, tls/auth flags, protocol and port. Every value is kept as a
 * String, so flags and the port need parsing by whoever uses them. setFromSql is the usual way to
 * fill an instance, and the getters expose the values without any setters.
 */
package fr.seltetix.watchdogkiosque.obj;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MailConfig {
	private String to;
	private String cc;
	private String cci;
	private String from;
	private String exp;
	private String url;
	private String pass;
	private String tls;
	private String auth;
	private String protocol;
	private String port;
	
	public static final String TABLE_NAME = "mailConfig";
	/**
	 * Each value here is used as a column label in setFromSql. Changing one requires the same name
	 * in the table.
	 */
	public static final String COLUMN_TO = "to";
	public static final String COLUMN_CC = "cc";
	public static final String COLUMN_CCI = "cci";
	public static final String COLUMN_FROM = "from";
	public static final String COLUMN_EXP = "exp";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_PASS = "pass";
	public static final String COLUMN_TLS = "tls";
	public static final String COLUMN_AUTH = "auth";
	public static final String COLUMN_PROTOCOL = "protocol";
	public static final String COLUMN_PORT = "port";
	
	public MailConfig()
	{
		
	}
	
	
	
	/**
	 * Takes twelve arguments for eleven fields. The value passed as ci is not assigned to any
	 * field, and cci is stored from its own argument.
	 */
	public MailConfig(String to, String cc, String ci, String cci, String from, String exp, String url, String pass,
			String tls, String auth, String protocol, String port) 
	{
		super();
		this.to = to;
		this.cc = cc;
		this.cci = cci;
		this.from = from;
		this.exp = exp;
		this.url = url;
		this.pass = pass;
		this.tls = tls;
		this.auth = auth;
		this.protocol = protocol;
		this.port = port;
	}



	public String getTo() {
		return to;
	}
	public String getCc() {
		return cc;
	}
	public String getCci() {
		return cci;
	}
	public String getFrom() {
		return from;
	}
	public String getExp() {
		return exp;
	}
	public String getUrl() {
		return url;
	}
	public String getPass() {
		return pass;
	}
	public String getTls() {
		return tls;
	}
	public String getAuth() {
		return auth;
	}
	public String getProtocol() {
		return protocol;
	}
	public String getPort() {
		return port;
	}
	
	/**
	 * Reads the current row of rs, which the caller must already have positioned. None of the
	 * reads is guarded, so a missing column throws SQLException and no object is returned. SQL
	 * NULL values come back as null Strings.
	 */
	public static MailConfig setFromSql(ResultSet rs) throws SQLException
	{
			MailConfig mc = new MailConfig();
			
			mc.to = rs.getString(COLUMN_TO);
			mc.cc = rs.getString(COLUMN_CC);
			mc.cci = rs.getString(COLUMN_CCI);
			mc.from = rs.getString(COLUMN_FROM);
			mc.exp = rs.getString(COLUMN_EXP);
			mc.url = rs.getString(COLUMN_URL);
			mc.pass = rs.getString(COLUMN_PASS);
			mc.tls = rs.getString(COLUMN_TLS);
			mc.auth = rs.getString(COLUMN_AUTH);
			mc.protocol = rs.getString(COLUMN_PROTOCOL);
			// The port stays a String, for example "587", and is not converted here.
			mc.port = rs.getString(COLUMN_PORT);
			
			return mc;
	}
	
	
}
