/*
 * Builds and sends HTML notification mails about kiosk equipment faults, their resolution,
 * recovery actions and network state, and falls back to a local SQLite store when a send fails.
 * Each public generator reads the recipients from the Config singleton and fetches a named
 * MailContent template. It fills the template's %LIST_ERRORS% placeholder, usually with an HTML
 * list built from the bits set in an error mask, then stamps it with the equipment name and/or the
 * current time and hands it to sendMail. When sendMail returns zero or less, the same mail is
 * recorded through SQLiteHandler.insertMailData, and that insertion result becomes the generator's
 * return value instead.
 */
package fr.seltetix.watchdogkiosque.handler;

import fr.seltetix.watchdogkiosque.obj.MailContent;
import fr.seltetix.watchdogkiosque.obj.MailData;
import fr.seltetix.watchdogkiosque.utils.AppConstant;
import fr.seltetix.watchdogkiosque.utils.Config;
import fr.seltetix.watchdogkiosque.utils.LoggerFactory;
import fr.seltetix.watchdogkiosque.utils.Mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailHandler {

	/** Loggers */
	private static Logger logger = LogManager.getLogger("ryckletChecklogger");

	/**
	 * Sends one mail listing every fault whose bit is set in errorCode, using the reboot template
	 * when reboot is true. Each test uses != 0, so a mask matches if any of its bits is set. With
	 * only the ping and HTTP bits set, listErrors ends up "<ul><li>Aucune réponse du
	 * ping</li><li>Serveur HTTP non fonctionnel</li></ul>". With errorCode 0 it is "<ul></ul>" and
	 * the mail is still sent. Returns sendMail's result when it is positive, otherwise the SQLite
	 * insertion result.
	 */
	public static int generateMailErrorKiosque(int index, int errorCode, int stateNtwMain, int stateNtwSecond, boolean reboot) {
		// The timestamp is taken once so that the date applied to the mail and the date stored
		// with a failed mail are the same value.
		long currentDate = System.currentTimeMillis();

		String to  = Config.getInstance().getMailTo();
		String cc  = Config.getInstance().getMailCc();
		String cci = Config.getInstance().getMailCci();
		MailContent mailContent = null;
		if (reboot) {
			mailContent = Config.getInstance().getMailContent("mail.content.equipment.reboot"); 
		} else {
			mailContent = Config.getInstance().getMailContent("mail.content.equipment");
		}

		// The order of the mask tests below fixes the order of the items in the mail.
		String listErrors = "<ul>";
		// Ping
		if ((errorCode & AppConstant.ERROR_PING_BORNE) != 0) {
			listErrors += "<li>Aucune réponse du ping</li>";
		}
		// Server HTTP
		if ((errorCode & AppConstant.ERROR_HTTP_BORNE) != 0) {
			listErrors += "<li>Serveur HTTP non fonctionnel</li>";
		}
		// Index page
		if ((errorCode & AppConstant.ERROR_VALID_PAGE_WEB_BORNE) != 0) {
			listErrors += "<li>Page d'index non valide</li>";
		}
		// Process
		if ((errorCode & AppConstant.ERROR_NO_PROCESS_KIOSQUE_BORNE) != 0) {
			listErrors += "<li>Processus du kiosque non lancé</li>";
		}

		// Active
		if ((errorCode & AppConstant.ERROR_ACTIVE_WINDOW_KIOSQUE_BORNE) != 0) {
			listErrors += "<li>Le kiosque n’est pas affiché en premier plan</li>";
		}

		//Internet
		if ((errorCode & AppConstant.ERROR_INTERNET_PROG) != 0) {
			listErrors += "<li>Pas d'accès à Internet</li>";
		}

		//Page storm
		if ((errorCode & AppConstant.ERROR_STORMSHIELD_PROG) != 0) {
			listErrors += "<li>Pas d'accès à l'interface du Stormshield</li>";
		}

		//BADGEREADER
		if ((errorCode & AppConstant.ERROR_LECTEUR_BADGE_ECCEL_B1) != 0) {
			listErrors += "<li>Pas de réponse du lecteur de badge</li>";
		}
		
		//SYNCHRO
		if ((errorCode & AppConstant.ERROR_NO_PROCESS_SYNCHRO) != 0) {
			listErrors += "<li>Programme de synchronisation non lancé</li>";
		}

		//SYNCDATE
		if ((errorCode & AppConstant.ERROR_SYNCHRO_DATE_EXPIRED) != 0) {
			listErrors += "<li>Date de dernière synchronisation non récente</li>";
		}

		//NETWORK MAIN
		if ((errorCode & AppConstant.ERROR_PERTE_RESEAU_PRINCIPAL) != 0) {
			listErrors += "<li>Perte du réseau principal</li>";
			// The main network's detail mask is rendered as a nested list right after its loss
			// item; stateNtwMain is only read when the main-network bit is set in errorCode.
			listErrors += afficherEtatReseau(stateNtwMain);
		}

		//NETWORK SECONDAIRE
		if ((errorCode & AppConstant.ERROR_PERTE_RESEAU_SECONDAIRE) != 0) {
			listErrors += "<li>Perte du réseau secondaire</li>";
			listErrors += afficherEtatReseau(stateNtwSecond);
		}

		//POTELET
		if ((errorCode & AppConstant.ERROR_PAGE_WEB_UNAVAILABLE) != 0) {
			listErrors += "<li>Page \"Potelet indisponible\" affichée</li>";
		}

		listErrors += "</ul>";
		// The placeholder is filled before updateChangeContent runs. The list built here, not the
		// full mail body, is what gets stored if sending fails.
		mailContent.contentReplace("%LIST_ERRORS%", listErrors);

		String kiosqueName = Config.getInstance().getNameEquipment(index);
		// updateChangeContent receives the equipment name for index and the captured timestamp,
		// and its returned object replaces mailContent, so the later reads of subject and details
		// come from it.
		mailContent  = Config.getInstance().updateChangeContent(kiosqueName, currentDate, mailContent);

		int respMail = sendMail(to, cc, cci, mailContent);
		if (respMail <= 0) { // Envoi échoué : le mail est conservé en base
			return SQLiteHandler.getInstance().insertMailData(new MailData(to, cc, cci, mailContent.getSubject(),
					listErrors, Config.getInstance().getNameEquipment(index), Config.getInstance().getId(), mailContent.getDetails(), currentDate));
		}

		return respMail;

	}

	/**
	 * Sends a separate mail for each resolved fault bit in erreursResolues, in the same bit order
	 * as the fault list. Each resolution text fills both %NOTIF% in the subject and %LIST_ERRORS%
	 * in the body. With two resolved bits two mails go out; with 0 none are sent. Failed sends are
	 * stored in SQLite, but the method returns nothing, so callers get no send status.
	 */
	public static void generateMailResolutionKiosque(int index, int erreursResolues, int stateNtwMain, int stateNtwSecond) {

		long currentDate = System.currentTimeMillis();

		List<String> notifs = new ArrayList<>();

		if ((erreursResolues & AppConstant.ERROR_PING_BORNE) != 0) {
			notifs.add("Ping rétabli");
		}
		if ((erreursResolues & AppConstant.ERROR_HTTP_BORNE) != 0) {
			notifs.add("Serveur HTTP rétabli");
		}
		if ((erreursResolues & AppConstant.ERROR_VALID_PAGE_WEB_BORNE) != 0) {
			notifs.add("Page d'index à nouveau valide");
		}
		if ((erreursResolues & AppConstant.ERROR_NO_PROCESS_KIOSQUE_BORNE) != 0) {
			notifs.add("Processus du kiosque relancé");
		}
		if ((erreursResolues & AppConstant.ERROR_ACTIVE_WINDOW_KIOSQUE_BORNE) != 0) {
			notifs.add("Le kiosque est de nouveau en plein écran");
		}
		if ((erreursResolues & AppConstant.ERROR_INTERNET_PROG) != 0) {
			notifs.add("Accès Internet rétabli");
		}
		if ((erreursResolues & AppConstant.ERROR_STORMSHIELD_PROG) != 0) {
			notifs.add("Accès à l'interface du Stormshield rétabli");
		}
		if ((erreursResolues & AppConstant.ERROR_LECTEUR_BADGE_ECCEL_B1) != 0) {
			notifs.add("Lecteur de badge à nouveau opérationnel");
		}
		if ((erreursResolues & AppConstant.ERROR_NO_PROCESS_SYNCHRO) != 0) {
			notifs.add("Programme de synchronisation relancé");
		}
		if ((erreursResolues & AppConstant.ERROR_SYNCHRO_DATE_EXPIRED) != 0) {
			notifs.add("Date de synchronisation à jour");
		}
		if ((erreursResolues & AppConstant.ERROR_PERTE_RESEAU_PRINCIPAL) != 0) {
			notifs.add("Réseau principal rétabli");
		}
		if ((erreursResolues & AppConstant.ERROR_PERTE_RESEAU_SECONDAIRE) != 0) {
			notifs.add("Réseau secondaire rétabli");
		}
		if ((erreursResolues & AppConstant.ERROR_PAGE_WEB_UNAVAILABLE) != 0) {
			notifs.add("Potelet disponible");
		}

		String to  = Config.getInstance().getMailTo();
		String cc  = Config.getInstance().getMailCc();
		String cci = Config.getInstance().getMailCci();

		for (String s : notifs) {

			// The template is requested again on each pass rather than reused, because
			// subjectReplace and contentReplace act on the object itself (their results are not
			// reassigned). Each mail therefore starts from what getMailContent returns for that
			// pass.
			MailContent mailContent = Config.getInstance().getMailContent("mail.content.equipment.resolu");
			mailContent.subjectReplace("%NOTIF%", s);
			mailContent.contentReplace("%LIST_ERRORS%", s);

			String kiosqueName = Config.getInstance().getNameEquipment(index);
			mailContent  = Config.getInstance().updateChangeContent(kiosqueName, currentDate, mailContent);

			int respMail = sendMail(to, cc, cci, mailContent);
			if (respMail <= 0) { // Envoi échoué : le mail est conservé en base
				SQLiteHandler.getInstance().insertMailData(new MailData(to, cc, cci, mailContent.getSubject(), s, Config.getInstance().getNameEquipment(index), Config.getInstance().getId(), mailContent.getDetails(), currentDate));
			}
		}
	}

	/**
	 * Renders a network detail mask as an inner HTML list, with one red item per bit tested with
	 * != 0; a mask of 0 yields "<ul></ul>". generateMailErrorKiosque appends the result inside its
	 * outer list.
	 */
	private static String afficherEtatReseau(int ntwState) {
		LoggerFactory.getLogger().debug("afficherEtatReseau : " + "ntwState=" + ntwState);
		String result = "<ul>";

		if ((ntwState & AppConstant.ERROR_NTW_INTERFACE_NON_TROUVEE) != 0) {
			result += "<li style='color:#FF0000;'>Interface non trouvée</li>";
		}
		if ((ntwState & AppConstant.ERROR_NTW_INTERFACE_DOWN) != 0) {
			result += "<li style='color:#FF0000;'>Interface DOWN</li>";
		}
		if ((ntwState & AppConstant.ERROR_NTW_INTERFACE_IP_INVALIDE) != 0) {
			result += "<li style='color:#FF0000;'>IP invalide</li>";
		}
		if ((ntwState & AppConstant.ERROR_NTW_PING_GATEWAY_NOK) != 0) {
			result += "<li style='color:#FF0000;'>Ping passerelle NOK</li>";
		}
		if ((ntwState & AppConstant.ERROR_NTW_PING_SERVER_SELTETIX_NOK) != 0) {
			result += "<li style='color:#FF0000;'>Ping serveur supervision.example : Sortie Internet NOK</li>";
		}
		
		result += "</ul>";
		
		return result;
	}

	/**
	 * Passes no content to generateMailCustom, so the body of this reboot-in-progress mail shows
	 * the template's own subject.
	 */
	public static int generateMailDemandeRedemarrage(int index) {
		return generateMailCustom(index, "mail.content.equipment.reboot.encours", null);
	}

	public static int generateMailRelaunchKiosque(int index) {
		return generateMailCustom(index, "mail.content.equipment.relaunch.kiosque", null);
	}

	public static int generateMailRelaunchSynchro(int index) {
		return generateMailCustom(index, "mail.content.equipment.relaunch.synchro", null);
	}

	/**
	 * The given content fills the body; a null or empty content falls back to the template subject
	 * in generateMailCustom.
	 */
	public static int generateMailRebootInterfacePrincipale(int index, String content) {
		return generateMailCustom(index, "mail.content.equipment.relaunch.inter.principale", content);
	}

	public static int generateMailRebootInterfaceSecondaire(int index, String content) {
		return generateMailCustom(index, "mail.content.equipment.relaunch.inter.secondaire", content);
	}

	public static int generateMailRefreshConfigInterfacePrincipale(int index, String content) {
		return generateMailCustom(index, "mail.content.equipment.refresh.inter.principale", content);
	}

	public static int generateMailRefreshConfigInterfaceSecondaire(int index, String content) {
		return generateMailCustom(index, "mail.content.equipment.refresh.inter.secondaire", content);
	}

	/**
	 * Shared path for the action mails: custom is the template key and content is the text for
	 * %LIST_ERRORS%. A null or empty content is replaced by the template's subject, so the body
	 * repeats the subject and that same string is stored on failure. Returns the send result when
	 * it is positive, otherwise the insertion result.
	 */
	private static int generateMailCustom(int index, String custom, String content) {
		long currentDate = System.currentTimeMillis();

		String to  = Config.getInstance().getMailTo();
		String cc  = Config.getInstance().getMailCc();
		String cci = Config.getInstance().getMailCci();

		MailContent mailContent = Config.getInstance().getMailContent(custom);
		if (content == null || content.isEmpty()) {
			content = mailContent.getSubject();
		}

		mailContent.contentReplace("%LIST_ERRORS%", content);

		String kiosqueName = Config.getInstance().getNameEquipment(index);
		mailContent  = Config.getInstance().updateChangeContent(kiosqueName, currentDate, mailContent);

		int respMail = sendMail(to, cc, cci, mailContent);
		if (respMail <= 0) {
			return SQLiteHandler.getInstance().insertMailData(new MailData(to, cc, cci, 
					mailContent.getSubject(), 
					content, 
					Config.getInstance().getNameEquipment(index), 
					Config.getInstance().getId(), 
					mailContent.getDetails(), 
					currentDate));
		}

		return respMail;
	}

	/**
	 * Picks one template from stateAction by testing the masks in a fixed order (main-interface
	 * restart, secondary restart, main refresh, secondary refresh) and stops at the first one
	 * whose bits are all set (== mask). If stateAction carries both restart bits, only the
	 * main-interface mail is sent. The body placeholder is filled with the template's subject,
	 * which is also stored as the content on failure.
	 */
	public static int generateMailActionReseau(int index, int stateAction, int stateNtw) {
		long currentDate = System.currentTimeMillis();

		String to  = Config.getInstance().getMailTo();
		String cc  = Config.getInstance().getMailCc();
		String cci = Config.getInstance().getMailCci();
		MailContent mailContent = null;
		if ((stateAction & AppConstant.ACTION_REDEMARRAGE_INTERFACE_PRINCIPALE) == AppConstant.ACTION_REDEMARRAGE_INTERFACE_PRINCIPALE) {
			mailContent = Config.getInstance().getMailContent("mail.content.equipment.relaunch.inter.principale");
		} else if ((stateAction & AppConstant.ACTION_REDEMARRAGE_INTERFACE_SECONDAIRE) == AppConstant.ACTION_REDEMARRAGE_INTERFACE_SECONDAIRE) { 
			mailContent = Config.getInstance().getMailContent("mail.content.equipment.relaunch.inter.secondaire");
		} else if ((stateAction & AppConstant.ACTION_RAFFRAICHISSEMENT_CONF_PRINCIPALE) == AppConstant.ACTION_RAFFRAICHISSEMENT_CONF_PRINCIPALE) { 
			mailContent = Config.getInstance().getMailContent("mail.content.equipment.refresh.inter.principale");
		} else if ((stateAction & AppConstant.ACTION_RAFFRAICHISSEMENT_CONF_SECONDAIRE) == AppConstant.ACTION_RAFFRAICHISSEMENT_CONF_SECONDAIRE) { 
			mailContent = Config.getInstance().getMailContent("mail.content.equipment.refresh.inter.secondaire");
		}

		mailContent.contentReplace("%LIST_ERRORS%", mailContent.getSubject());

		String kiosqueName = Config.getInstance().getNameEquipment(index);
		mailContent  = Config.getInstance().updateChangeContent(kiosqueName, currentDate, mailContent);

		int respMail = sendMail(to, cc, cci, mailContent);
		if (respMail <= 0) { // Envoi échoué : le mail est conservé en base
			return SQLiteHandler.getInstance().insertMailData(new MailData(to, cc, cci,mailContent.getSubject(), mailContent.getSubject(), 
					Config.getInstance().getNameEquipment(index), Config.getInstance().getId(), mailContent.getDetails(), currentDate));
		}

		return respMail;

	}

	/**
	 * Builds the list in the same way as generateMailErrorKiosque, with three differences. Each
	 * test requires all bits of the mask ((x & m) == m) rather than any bit. The network-loss
	 * items carry no nested detail list. Several items use HTML entities such as &eacute; instead
	 * of raw accented characters.
	 */
	public static int generateMailAfterReboot(int index, int errorCode, boolean reboot) {
		long currentDate = System.currentTimeMillis();

		String to  = Config.getInstance().getMailTo();
		String cc  = Config.getInstance().getMailCc();
		String cci = Config.getInstance().getMailCci();
		MailContent mailContent = null;
		if (reboot) {
			mailContent = Config.getInstance().getMailContent("mail.content.equipment.reboot"); 
		} else {
			mailContent = Config.getInstance().getMailContent("mail.content.equipment");
		}

		String listErrors = "<ul>";
		// Ping
		if ((errorCode & AppConstant.ERROR_PING_BORNE) == AppConstant.ERROR_PING_BORNE) {
			listErrors += "<li>Aucune r&eacute;ponse du ping</li>";
		}
		// Server HTTP
		if ((errorCode & AppConstant.ERROR_HTTP_BORNE) == AppConstant.ERROR_HTTP_BORNE) {
			listErrors += "<li>Serveur HTTP non fonctionnel</li>";
		}
		// Index page
		if ((errorCode & AppConstant.ERROR_VALID_PAGE_WEB_BORNE) == AppConstant.ERROR_VALID_PAGE_WEB_BORNE) {
			listErrors += "<li>Page d'index non valide</li>";
		}
		// Process
		if ((errorCode & AppConstant.ERROR_NO_PROCESS_KIOSQUE_BORNE) == AppConstant.ERROR_NO_PROCESS_KIOSQUE_BORNE) {
			listErrors += "<li>Processus du kiosque non lanc&eacute;</li>";
		}

		// Active
		if ((errorCode & AppConstant.ERROR_ACTIVE_WINDOW_KIOSQUE_BORNE) == AppConstant.ERROR_ACTIVE_WINDOW_KIOSQUE_BORNE) {
			listErrors += "<li>Le kiosque n'est pas la fen&ecirc;tre active</li>";
		}

		//Internet
		if ((errorCode & AppConstant.ERROR_INTERNET_PROG) == AppConstant.ERROR_INTERNET_PROG) {
			listErrors += "<li>Pas d'acc&egrave;s &agrave; Internet</li>";
		}

		//Page storm
		if ((errorCode & AppConstant.ERROR_STORMSHIELD_PROG) == AppConstant.ERROR_STORMSHIELD_PROG) {
			listErrors += "<li>Pas d'acc&egrave;s à l'interface du Stormshield</li>";
		}

		//BADGEREADER
		if ((errorCode & AppConstant.ERROR_LECTEUR_BADGE_ECCEL_B1) == AppConstant.ERROR_LECTEUR_BADGE_ECCEL_B1) {
			listErrors += "<li>Pas de réponse du lecteur de badge</li>";
		}
		
		//SYNCHRO
		if ((errorCode & AppConstant.ERROR_NO_PROCESS_SYNCHRO) == AppConstant.ERROR_NO_PROCESS_SYNCHRO) {
			listErrors += "<li>Programme de synchronisation non lancé</li>";
		}

		//SYNCDATE
		if ((errorCode & AppConstant.ERROR_SYNCHRO_DATE_EXPIRED) == AppConstant.ERROR_SYNCHRO_DATE_EXPIRED) {
			listErrors += "<li>Date de dernière synchronisation non récente</li>";
		}

		//NETWORK MAIN
		if ((errorCode & AppConstant.ERROR_PERTE_RESEAU_PRINCIPAL) == AppConstant.ERROR_PERTE_RESEAU_PRINCIPAL) {
			listErrors += "<li>Perte du réseau principal</li>";
		}

		//NETWORK SECONDAIRE
		if ((errorCode & AppConstant.ERROR_PERTE_RESEAU_SECONDAIRE) == AppConstant.ERROR_PERTE_RESEAU_SECONDAIRE) {
			listErrors += "<li>Perte du réseau secondaire</li>";
		}

		//POTELET
		if ((errorCode & AppConstant.ERROR_PAGE_WEB_UNAVAILABLE) == AppConstant.ERROR_PAGE_WEB_UNAVAILABLE) {
			listErrors += "<li>Page \"Potelet indisponible\" affichée</li>";
		}

		listErrors += "</ul>";
		mailContent.contentReplace("%LIST_ERRORS%", listErrors);

		String kiosqueName = Config.getInstance().getNameEquipment(index);
		mailContent  = Config.getInstance().updateChangeContent(kiosqueName, currentDate, mailContent);

		int respMail = sendMail(to, cc, cci, mailContent);
		if (respMail <= 0) { // Envoi échoué : le mail est conservé en base
			return SQLiteHandler.getInstance().insertMailData(new MailData(to, cc, cci, mailContent.getSubject(),
					listErrors, Config.getInstance().getNameEquipment(index), Config.getInstance().getId(), mailContent.getDetails(), currentDate));
		}

		return respMail;

	}

	/**
	 * The success template takes no error list; only the equipment name and date are applied, and
	 * an empty string is stored as the content if sending fails.
	 */
	public static int generateMailSuccessKiosque(int index) {
		long currentDate = System.currentTimeMillis();

		String to  = Config.getInstance().getMailTo();
		String cc  = Config.getInstance().getMailCc();
		String cci = Config.getInstance().getMailCci();
		MailContent mailContent = Config.getInstance().getMailContent("mail.content.equipment.success");

		// On change la date du mail
		String kiosqueName = Config.getInstance().getNameEquipment(index);
		mailContent  = Config.getInstance().updateChangeContent(kiosqueName, currentDate, mailContent);

		int respMail = sendMail(to, cc, cci, mailContent);
		if (respMail <= 0) { // Envoi échoué : le mail est conservé en base
			return SQLiteHandler.getInstance().insertMailData(new MailData(to, cc, cci, mailContent.getSubject(),
					"", Config.getInstance().getNameEquipment(index), Config.getInstance().getId(), mailContent.getDetails(), currentDate));
		}

		return respMail;
	}

	/**
	 * Network-level mails name no equipment: updateMailDate applies only the timestamp, and a
	 * stored record has empty content and an empty equipment name.
	 */
	public static int generateMailSuccessNetwork() {
		long currentDate = System.currentTimeMillis();

		String to  = Config.getInstance().getMailTo();
		String cc  = Config.getInstance().getMailCc();
		String cci = Config.getInstance().getMailCci();
		MailContent mailContent = Config.getInstance().getMailContent("mail.content.network.success");
		mailContent = Config.getInstance().updateMailDate(currentDate, mailContent);

		int respMail = sendMail(to, cc, cci, mailContent);
		if (respMail <= 0) { // Envoi échoué : le mail est conservé en base
			return SQLiteHandler.getInstance().insertMailData(new MailData(to, cc, cci, mailContent.getSubject(),
					"", "", Config.getInstance().getId(), mailContent.getDetails(), currentDate));
		}

		return respMail;
	}

	/**
	 * Lists only the Internet-access and firewall-interface bits of errorCode, each tested with ==
	 * mask. It uses the program template and updateMailDate with no equipment name, so a stored
	 * record keeps the list but an empty equipment field.
	 */
	public static int generateMailErrorNetwork(int errorCode) {
		long currentDate = System.currentTimeMillis();

		String to  = Config.getInstance().getMailTo();
		String cc  = Config.getInstance().getMailCc();
		String cci = Config.getInstance().getMailCci();
		MailContent mailContent = Config.getInstance().getMailContent("mail.content.prog");

		String listErrors = "<ul>";

		//Internet
		if ((errorCode & AppConstant.ERROR_INTERNET_PROG) == AppConstant.ERROR_INTERNET_PROG) {
			listErrors += "<li>Pas d'accès à Internet</li>";
		}

		//Page storm
		if ((errorCode & AppConstant.ERROR_STORMSHIELD_PROG) == AppConstant.ERROR_STORMSHIELD_PROG) {
			listErrors += "<li>Pas d'accès à l'interface du Stormshield</li>";
		}

		listErrors += "</ul>";
		mailContent.contentReplace("%LIST_ERRORS%", listErrors);

		// On change la date du mail
		mailContent  = Config.getInstance().updateMailDate(currentDate, mailContent);

		int respMail = sendMail(to, cc, cci, mailContent);
		if (respMail <= 0) { // Envoi échoué : le mail est conservé en base
			return SQLiteHandler.getInstance().insertMailData(new MailData(to, cc, cci, mailContent.getSubject(), 
					listErrors, "", Config.getInstance().getId(), mailContent.getDetails(), currentDate));
		}

		return respMail;
	}

	/**
	 * Builds and sends one Mail. Each address string is split on ';' or ',' together with any
	 * surrounding whitespace, so "x ; y,z" gives the three recipients "x", "y" and "z". to is
	 * split without a check and must be non-null, while cc and cci are skipped when null or empty.
	 * Returns Mail.send's result, which every caller in this class treats as a failure when it is
	 * zero or less.
	 */
	public static int sendMail(String to, String cc, String cci, MailContent mailContent) {
		Mail mail = new Mail();
		mail.setTo(Arrays.asList(to.split("\\s*[;,]\\s*")));
		if (cc != null && !cc.isEmpty()) {
			mail.setCc(Arrays.asList(cc.split("\\s*[;,]\\s*")));
		}
		if (cci != null && !cci.isEmpty()) {
			mail.setBcc(Arrays.asList(cci.split("\\s*[;,]\\s*")));
		}
		mail.setSubject(mailContent.getSubject());

		// Le texte du mail est placé dans le template HTML (le texte seul si le template est illisible)
		String html = Config.getInstance().getHtmlTemplate(mailContent.getPathTemplate());
		// String.replace substitutes every occurrence of %CONTENT% in the template with the mail
		// text.
		mail.setHtml(html != null ? html.replace("%CONTENT%", mailContent.getText()) : mailContent.getText());
		for (Map.Entry<String, String> image : mailContent.getImages().entrySet()) {
			mail.addImage(image.getKey(), image.getValue());
		}

		return mail.send();
	}

}
