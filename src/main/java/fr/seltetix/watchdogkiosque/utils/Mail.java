/*
 * Builds and sends one MIME email over SMTP, with transport settings taken from per-instance
 * overrides or, when an override is unset, from the Config singleton. The constructor seeds the
 * transport properties from Config. Setters then collect the body, recipients, inline images,
 * attachments and overrides. send() merges the overrides into those properties, builds a
 * multipart/related message, connects, sends and closes. It returns 1 on success and 0 when a
 * MessagingException is thrown, so recipients and content must be set before it is called.
 */
package fr.seltetix.watchdogkiosque.utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Mail
{
	/**
	 * Plain-text body, used only when html is null or empty.
	 */
	protected String text;
	protected String html;
	private Properties props;
	protected String[] copies;

	protected InternetAddress[] to;
	protected InternetAddress[] cc;
	protected InternetAddress[] bcc;
	protected InternetAddress reply;
	protected String subject;
	
	private String message;
	private Session sess;
	DateFormat dt =new SimpleDateFormat("dd/MM/yyyy HH'h'mm");
	private Transport trans;
	/**
	 * Inline images keyed by name to file path; the name becomes the part's Content-ID so the HTML
	 * body can reference it, and adding the same name twice keeps only the last path.
	 */
	private HashMap<String, String> images;
	/**
	 * Attachments keyed by name to file path; the key only prevents duplicates, since the filename
	 * shown to the recipient comes from the file itself.
	 */
	private HashMap<String, String> piecesJointes;
	private Logger logger = LogManager.getLogger("ryckletChecklogger");

	
	
	/**
	 * Defaults read here are provisional; send() rewrites all three properties, so overrides set
	 * after construction still apply.
	 */
	public Mail()
	{
		this.props = new Properties();
		this.props.setProperty("mail.transport.protocol",Config.getInstance().getMailProtocol());
		this.props.setProperty("mail.smtp.port",Config.getInstance().getMailPort());
		this.props.setProperty("mail.smtp.auth",Config.getInstance().getMailAuth());
		
		this.piecesJointes = new HashMap<String, String>();
		this.images = new HashMap<String, String>();
	}

	
	/**
	 * Returns 1 once the message is sent and the transport closed, or 0 if any MessagingException
	 * occurs; other runtime exceptions propagate to the caller.
	 */
	public int send()
	{
		// This is a process-wide property, so it affects every HTTPS connection in the JVM and not
		// just this mail.
		System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
		int result = 0;
		try
		{
			logger.debug("PORT SMTP="+mailPort);
			
			// An override counts only if it is non-null, non-empty and not the literal string
			// "null"; otherwise the Config value is used, and the port and auth settings below
			// follow the same rule.
			if(mailProtocol != null && mailProtocol.length() != 0 && !mailProtocol.equals("null")) this.props.setProperty("mail.transport.protocol",mailProtocol);
			else this.props.setProperty("mail.transport.protocol",Config.getInstance().getMailProtocol());

			if(mailPort != null && mailPort.length() != 0 && ! mailPort.equals("null")) this.props.setProperty("mail.smtp.port",mailPort);
			else this.props.setProperty("mail.smtp.port",Config.getInstance().getMailPort());

			if(mailAuth != null && mailAuth.length() != 0 && ! mailAuth.equals("null")) this.props.setProperty("mail.smtp.auth",mailAuth);
			else this.props.setProperty("mail.smtp.auth",Config.getInstance().getMailAuth());
			
			// Normalises TLS: "0" or "false" turns STARTTLS off, and any other value, including
			// unset, turns it on; for example "1" or "yes" becomes "true". The field is
			// overwritten, so later sends see the normalised value.
			if(mailTls == null) mailTls = "true";
			// Selon la valeur de la variable mail.tls
			if ( mailTls.equals("0") || mailTls.equals("false") ) {
				mailTls = "false";
			} else {
				mailTls = "true";
			}
			logger.debug("TLS : " + mailTls);
			
			this.props.setProperty("mail.smtp.starttls.enable", mailTls);
			
			// SSL defaults to off when unset and takes no Config fallback; any value other than
			// "0" or "false" enables it.
			if(mailSsl == null) mailSsl = "false";
			 // Selon la valeur de la variable mail.ssl
			if ( mailSsl.equals("0") || mailSsl.equals("false") ) {
			    mailSsl = "false"; 
			} else {
			    mailSsl = "true";
			}
			logger.debug("SSL : " + mailSsl);
			this.props.put("mail.smtp.ssl.enable", mailSsl);
			
			
			// Host, login, password, sender and port fall back to Config when null or empty; the
			// port fallback matters because the numeric port passed to connect is parsed from this
			// field.
			if(mailUrl == null || mailUrl.length() == 0) mailUrl = Config.getInstance().getMailUrl();
			if(mailExp == null || mailExp.length() == 0) mailExp = Config.getInstance().getMailExp();
			if(mailPass == null || mailPass.length() == 0) mailPass = Config.getInstance().getMailPass();
			if(mailFrom == null || mailFrom.length() == 0) mailFrom = Config.getInstance().getMailFrom();
			if(mailPort == null || mailPort.length() == 0) mailPort = Config.getInstance().getMailPort();
			if(mailTls == null || mailTls.length() == 0) mailTls = Config.getInstance().getMailTls();
			logger.debug("PORT EMAIL : " + this.props.getProperty("mail.smtp.port"));
			
			// A new Session is built from the merged properties on every call.
			sess = Session.getInstance(props);
			sess.setDebug(false);
			MimeMessage msg = new MimeMessage(sess);

			try
			{
				// The transport type comes from mail.transport.protocol, so an unknown protocol
				// ends here and the exception is caught below, giving 0.
				trans = sess.getTransport();
			}
			catch (NoSuchProviderException e)
			{
				this.logger.debug(e);
				e.printStackTrace();
				throw e;
			}
			
			// set the message content here
			logger.debug("Envoie mail : mailUrl=" + this.mailUrl + " / mailPort=" + this.mailPort + " / mailExp=" + this.mailExp + " / mailPass=****" + " / mailFrom=" + this.mailFrom + " / subject=" + this.subject + " /mailSsl=" + this.mailSsl + " / mailTls=" + this.mailTls);
			logger.debug("mailFrom : " + this.mailFrom);
			msg.setFrom(new InternetAddress(this.mailFrom));
			msg.setSentDate(new Date());
			msg.setSubject(this.subject);
			
			// ---- html with picture 
			MimeMultipart multipart = new MimeMultipart("related");
			BodyPart messageBodyPart = new MimeBodyPart();
			// HTML wins when both bodies are set; if neither is set, the first part is still added
			// with no content.
			if(this.html != null && this.html.length() > 0)
			{
				messageBodyPart.setContent(this.html, "text/html; charset=UTF-8");
			}
			else if(this.text != null && this.text.length() > 0)
			{
				messageBodyPart.setContent(this.text, "text/plain");
			}
			
			multipart.addBodyPart(messageBodyPart);
			
			//gestion des images de html
			Iterator<String> iter = this.images.keySet().iterator();
			String name, path;
			while(iter.hasNext())
			{
				name = iter.next();
				path = this.images.get(name);
				
				logger.debug("Ajout de l'image : " + name);
				
				messageBodyPart = new MimeBodyPart();
				DataSource fds = new FileDataSource(path);
				messageBodyPart.setDataHandler(new DataHandler(fds));
				// The name is wrapped in angle brackets, so addImage("logo", path) lets the HTML
				// use src="cid:logo".
				messageBodyPart.setHeader("Content-ID", "<" + name + ">");
				multipart.addBodyPart(messageBodyPart);
			}
			
			//gestion des pieces jointes
			for(Iterator<String> iterator = piecesJointes.keySet().iterator(); iterator.hasNext();)
			{
				name = iterator.next();
				path = piecesJointes.get(name);
				File f = new File(path);
				MimeBodyPart mbp = new MimeBodyPart();
				// Only the last path component is kept, so "/tmp/rapport.pdf" is attached as
				// "rapport.pdf".
				mbp.setFileName(f.getName());
				mbp.setDataHandler(new DataHandler(new FileDataSource(f)));
				multipart.addBodyPart(mbp);				
			}
			// set the message 
			msg.setContent(multipart);
			// ---- html with picture 
			
			logger.debug("PORT SESSION EMAIL : " + sess.getProperty("mail.smtp.port"));
			
			logger.debug("MailUrl = " + this.mailUrl + " - MailExp = " + this.mailExp + " - MailPass = ****"); 
			
			// Port invalide : repli sur 587
			int port = 0;
			// A non-numeric or null port, such as "abc", makes connect use 587, while
			// mail.smtp.port still holds the raw string.
			try { port = Integer.parseInt(mailPort); } catch(NumberFormatException e) { port = 587; }
			
			logger.debug("PARAM BEFORE CONNECT : MailUrl = " + this.mailUrl + " - MailExp = " + this.mailExp + " - MailPass = ****");
			trans.connect(mailUrl, port, mailExp, mailPass);
			
			// Empty arrays replace null recipient lists only so the length logs below don't fail.
			if(this.to != null && this.to.length > 0) msg.addRecipients(Message.RecipientType.TO, to);
			else to = new InternetAddress[0];
				
			if(this.cc != null && this.cc.length > 0) msg.addRecipients(Message.RecipientType.CC, cc);
			else cc = new InternetAddress[0];
				
			if(this.bcc != null && this.bcc.length > 0) msg.addRecipients(Message.RecipientType.BCC, bcc);
			else bcc = new InternetAddress[0];

			logger.debug("DESTINAIRES : " + to.length);
			logger.debug("COPY : " + cc.length);
			logger.debug("BCC : " + bcc.length);
			
			// sending the message, then closing the transport
			trans.sendMessage(msg, msg.getAllRecipients());
			trans.close();

			result = 1;
		}
		catch (MessagingException e)
		{
			// Also catches the rethrown NoSuchProviderException and an AddressException from a
			// malformed sender.
			logger.error("", e);
			result = 0;
		}
		return result;
	}
	
	
	
	

	public String getHtml()
	{
		return html;
	}

	public void setHtml(String html)
	{
		this.html = html;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
	

	/**
	 * Replaces any previous TO list and does not append to it. Each element is cast to String, so
	 * a non-String element throws ClassCastException, and a null collection fails on size().
	 * Addresses that fail to parse are logged and dropped, so two inputs with one invalid give a
	 * one-element array.
	 */
	public void setTo(Collection<?> dest)
	{
		logger.debug("INITIALISATION DESTINATAIRE : " + dest.size() + " - " + dest);
		Collection<InternetAddress> tmp = new ArrayList<InternetAddress> ();
		int i = 0;
		String address;
		InternetAddress ia;
		for(Iterator<?> iter = dest.iterator(); iter.hasNext();)
		{
			address = (String)iter.next();
			try
			{
				ia = new InternetAddress(address);
				tmp.add(ia);
				ia = null;
			}
			catch (AddressException e)
			{
				logger.error("", e);
			}
		}
		
		logger.debug("MAIL : creation du tableau TO");
		this.to = new InternetAddress[tmp.size()];
		for(Iterator<InternetAddress> iter1 = tmp.iterator(); iter1.hasNext(); i++) this.to[i] = iter1.next();
		tmp = null;
	}

	/**
	 * Same conversion as setTo for CC, except the input is not logged first, so a null collection
	 * fails at iterator().
	 */
	public void setCc(Collection<?> dest)
	{
		Collection<InternetAddress> tmp = new ArrayList<InternetAddress> ();
		int i = 0;
		String address;
		InternetAddress ia;
		for(Iterator<?> iter = dest.iterator(); iter.hasNext();)
		{
			address = (String)iter.next();
			try
			{
				ia = new InternetAddress(address);
				tmp.add(ia);
				ia = null;
			}
			catch (AddressException e)
			{
				logger.error("", e);
			}
		}
		this.cc = new InternetAddress[tmp.size()];
		for(Iterator<InternetAddress> iter1 = tmp.iterator(); iter1.hasNext(); i++) this.cc[i] = iter1.next();
		tmp = null;
	}

	/**
	 * Same as setTo for BCC, but parse failures are printed to standard error instead of the
	 * logger.
	 */
	public void setBcc(Collection<?> dest)
	{
		logger.debug("INITIALISATION BCC : " + dest.size() + " - " + dest);
		Collection<InternetAddress> tmp = new ArrayList<InternetAddress> ();
		int i = 0;
		String address;
		InternetAddress ia;
		for(Iterator<?> iter = dest.iterator(); iter.hasNext();)
		{
			address = (String)iter.next();
			try
			{
				ia = new InternetAddress(address);
				tmp.add(ia);
				ia = null;
			}
			catch (AddressException e)
			{
				// The invalid address is skipped and the loop carries on with the rest.
				e.printStackTrace();
			}
		}
		
		logger.debug("BCC ADDRESS : " + tmp.size());
		
		this.bcc = new InternetAddress[tmp.size()];
		for(Iterator<InternetAddress> iter1 = tmp.iterator(); iter1.hasNext(); i++) 
		{
			logger.debug("COMPTEUR BCC I=" + i);
			this.bcc[i] = iter1.next();
		}
		
		tmp = null;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return this.message;
	}
	
	public void addImage(String name, String path)
	{
		images.put(name, path);
	}
	
	public void addPieceJointe(String name, String path)
	{
		this.piecesJointes.put(name, path);
	}
	
	/** GETTERS & SETTERS **/
	
	public String getMailUrl() {
		return mailUrl;
	}

	public void setMailUrl(String mailUrl) {
		this.mailUrl = mailUrl;
	}

	public String getMailExp() {
		return mailExp;
	}

	public void setMailExp(String mailExp) {
		this.mailExp = mailExp;
	}

	public String getMailPass() {
		return mailPass;
	}

	public void setMailPass(String mailPass) {
		this.mailPass = mailPass;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getMailPort() {
		return mailPort;
	}

	public void setMailPort(String mailPort) {
		this.mailPort = mailPort;
	}

	public String getMailProtocol() {
		return mailProtocol;
	}
	public void setMailProtocol(String mailProtocol) {
		this.mailProtocol = mailProtocol;
	}
	public String getMailAuth() {
		return mailAuth;
	}
	public void setMailAuth(String mailAuth) {
		this.mailAuth = mailAuth;
	}
	/**
	 * Any value other than "0" or "false" is treated as enabled when send() runs.
	 */
	public void setMailTls(String property) {
		this.mailTls = property;
	}
	/**
	 * Per-instance overrides; null or empty means the Config value is used at send time, except
	 * for mailSsl, which means disabled.
	 */
	private String mailUrl;
	private String mailExp;
	private String mailPass;
	private String mailFrom;
	private String mailPort;
	private String mailProtocol;
	private String mailAuth;
	private String mailTls;
	private String mailSsl;
	
	public void setMailSsl(String mailSsl) {
		this.mailSsl = mailSsl;
	}
}
