/*
 * Defines three groups of bit flags. Each value is a distinct power of two within its group, so
 * several flags can be ORed into one int and tested with &. The groups reuse the same values, so a
 * code can only be read against the group it came from.
 */
package fr.seltetix.watchdogkiosque.utils;

public class AppConstant {


	
	/**
	 * Kiosk errors. For example, ERROR_PING_BORNE | ERROR_HTTP_BORNE is 3, and 3 &
	 * ERROR_HTTP_BORNE is nonzero.
	 */
	public static final int ERROR_PING_BORNE = 1;
	public static final int ERROR_HTTP_BORNE = 2;
	public static final int ERROR_VALID_PAGE_WEB_BORNE = 4;
	public static final int ERROR_NO_PROCESS_KIOSQUE_BORNE = 8;
	public static final int ERROR_INTERNET_PROG = 16;
	public static final int ERROR_STORMSHIELD_PROG = 32;
	public static final int ERROR_ACTIVE_WINDOW_KIOSQUE_BORNE = 64;
	public static final int ERROR_LECTEUR_BADGE_ECCEL_B1 = 128;
	public static final int ERROR_NO_PROCESS_SYNCHRO = 256;
	public static final int ERROR_SYNCHRO_DATE_EXPIRED = 512;
	public static final int ERROR_PERTE_RESEAU_PRINCIPAL = 1024;
	public static final int ERROR_PERTE_RESEAU_SECONDAIRE = 2048;
	public static final int ERROR_PAGE_WEB_UNAVAILABLE = 4096;

	/**
	 * Network-interface errors, numbered again from 1, so value 1 here is not ERROR_PING_BORNE.
	 */
	public static final int ERROR_NTW_PARAMETRES_INVALIDES = 1;
	public static final int ERROR_NTW_INTERFACE_NON_TROUVEE = 2;
	public static final int ERROR_NTW_INTERFACE_DOWN = 4;
	public static final int ERROR_NTW_INTERFACE_IP_INVALIDE = 8;
	public static final int ERROR_NTW_PING_GATEWAY_NOK = 16;
	public static final int ERROR_NTW_PING_SERVER_SELTETIX_NOK = 32;
	public static final int ERROR_NTW_TEST_SOCKET_ERROR = 64;

	/**
	 * Corrective actions, again a separate bit set; requesting a reboot and restarting the sync
	 * program together gives 1 | 4 = 5.
	 */
	public static final int ACTION_DEMANDE_REBOOT = 1;
	public static final int ACTION_RELANCEMENT_PROG_KIOSQUE = 2;
	public static final int ACTION_RELANCEMENT_PROG_SYNCHRO = 4;
	public static final int ACTION_REDEMARRAGE_INTERFACE_PRINCIPALE = 8;
	public static final int ACTION_REDEMARRAGE_INTERFACE_SECONDAIRE = 16;
	public static final int ACTION_RAFFRAICHISSEMENT_CONF_PRINCIPALE = 32;
	public static final int ACTION_RAFFRAICHISSEMENT_CONF_SECONDAIRE = 64;
	
	
	
}
