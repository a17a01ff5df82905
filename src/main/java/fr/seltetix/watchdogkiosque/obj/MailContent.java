/*
 * Holds the subject, text, template path, details and template id of one mail, plus a map from
 * image content id to image path. setFromSql fills the text fields from a joined content/template
 * row. addImageFromSql is then called once per image row to add entries to the map. contentReplace
 * and subjectReplace rewrite the text and subject in place before sending.
 */
package fr.seltetix.watchdogkiosque.obj;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class MailContent 
{
	private String subject;
	private String text;
	private String pathTemplate;
	private String details;
	private int idTemplate;
	
	/**
	 * Keys are cids and values are paths. Adding an image with an existing cid replaces the
	 * earlier path.
	 */
	private Map<String, String> images;
	
	public static final String TABLE_NAME = "mailContent";
	public static final String TABLE_JOINNAME = "mailTemplate";
	public static final String TABLE_NAMEIMAGE = "mailImage";
	public static final String COLUMN_SUBJECT = "subject";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_DETAILS = "details";
	/**
	 * COLUMN_PATH and COLUMN_IMAGEPATH share the label "path". The first is read from the template
	 * row in setFromSql, and the second from an image row in addImageFromSql.
	 */
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_IDTEMPLATE = "ID";
	public static final String COLUMN_IMAGEPATH = "path";
	public static final String COLUMN_IMAGECID = "cid";
	
	public MailContent()
	{
		images = new HashMap<String, String>();
	}
	
	/**
	 * The map passed in is stored as is. addImage writes into it, so it must be non-null and
	 * modifiable.
	 */
	public MailContent(String subject, String text, String pathTemplate, Map<String, String> image)
	{
		super();
		this.subject = subject;
		this.text = text;
		this.pathTemplate = pathTemplate;
		this.images = image;
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}

	public String getPathTemplate() {
		return pathTemplate;
	}

	public String getDetails() {
		return details;
	}

	public Map<String, String> getImages() {
		return images;
	}
	
	public void addImage(String cid, String path)
	{
		images.put(cid, path);
	}

	public int getIdTemplate() {
		return idTemplate;
	}
	
	public static MailContent setFromSql(ResultSet rs) throws SQLException
	{
		MailContent mc = new MailContent();
		
		mc.subject = rs.getString(COLUMN_SUBJECT);
		mc.text = rs.getString(COLUMN_TEXT);
		mc.pathTemplate = rs.getString(COLUMN_PATH);
		mc.idTemplate = rs.getInt(COLUMN_IDTEMPLATE);
		mc.details = rs.getString(COLUMN_DETAILS);
		
		return mc;
	}
	
	/**
	 * Reads cid and path from the current image row and adds them through addImage.
	 */
	public void addImageFromSql(ResultSet rs) throws SQLException
	{
		String cid = rs.getString(COLUMN_IMAGECID);
		String path = rs.getString(COLUMN_IMAGEPATH);
		addImage(cid, path);
	}
	
	public void contentReplace(String regex, String replacement)
	{
		// Uses String.replaceAll, so regex is a regular expression and "$" or "\" in replacement
		// are treated specially. For example, "\\{name\\}" with "K1" turns "Hi {name}" into "Hi
		// K1". text must be non-null.
		text = text.replaceAll(regex, replacement);
	}
	
	public void subjectReplace(String regex, String replacement)
	{
		subject = subject.replaceAll(regex, replacement);
	}
}
