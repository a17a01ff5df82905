/*
 * Holds one row of the mail table as an object that exposes only getters. An instance comes either
 * from the nine-argument constructor, which leaves id at 0, or from setFromSql, which copies every
 * listed column of the current ResultSet row, id included, using the COLUMN_ constants as labels.
 */
package fr.seltetix.watchdogkiosque.obj;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MailData {
	private int id;
	/**
	 * Read with getLong in setFromSql, so a SQL NULL date becomes 0.
	 */
	private long date;
	private String to;
	private String cc;
	private String cci;
	private String object;
	private String content;
	private String details;
	private String nameEquipement;
	private String idConfig;
	
	public static final String TABLE_NAME = "mail";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_TO = "to";
	public static final String COLUMN_CC = "cc";
	public static final String COLUMN_CCI = "cci";
	public static final String COLUMN_OBJECT = "object";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_DETAILS = "details";
	public static final String COLUMN_NAME_EQUIPEMENT = "nameEquipement";
	public static final String COLUMN_ID_CONFIG = "idConfig";
	
	public MailData()
	{
		
	}
	
	/**
	 * Arguments come in a different order from the fields: nameEquipement and idConfig come before
	 * details, and date is last, so check positions when calling.
	 */
	public MailData(String to, String cc, String cci, String object, String content, String nameEquipement,
			String idConfig, String details, long date)
	{
		super();
		this.to = to;
		this.cc = cc;
		this.cci = cci;
		this.object = object;
		this.content = content;
		this.nameEquipement = nameEquipement;
		this.idConfig = idConfig;
		this.details = details;
		this.date = date;
	}

	public int getId() {
		return id;
	}
	public long getDate() {
		return date;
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
	public String getObject() {
		return object;
	}
	public String getContent() {
		return content;
	}
	public String getDetails() {
		return details;
	}
	public String getNameEquipement() {
		return nameEquipement;
	}
	public String getIdConfig() {
		return idConfig;
	}
	
	/**
	 * Reads from whatever row the cursor is on, so the caller must move it first, for example with
	 * next(). A missing column label throws SQLException, and a NULL id reads as 0.
	 */
	public static MailData setFromSql(ResultSet rs) throws SQLException
	{
		MailData md = new MailData();
		
		md.id = rs.getInt(COLUMN_ID);
		md.date = rs.getLong(COLUMN_DATE);
		md.to = rs.getString(COLUMN_TO);
		md.cc = rs.getString(COLUMN_CC);
		md.cci = rs.getString(COLUMN_CCI);
		md.object = rs.getString(COLUMN_OBJECT);
		md.content = rs.getString(COLUMN_CONTENT);
		md.details = rs.getString(COLUMN_DETAILS);
		md.nameEquipement = rs.getString(COLUMN_NAME_EQUIPEMENT);
		md.idConfig = rs.getString(COLUMN_ID_CONFIG);
		
		return md;
	}

	@Override
	public String toString() {
		// The content field is left out of this text.
		return "MailData [id=" + id + ", date=" + date + ", to=" + to + ", cc=" + cc + ", cci=" + cci + ", object="
				+ object + ", details=" + details + ", nameEquipement=" + nameEquipement + ", idConfig=" + idConfig + "]";
	}
}
