/*
 * Holds the monitoring settings of one piece of equipment, read from a row of the Equipement
 * table. The static factory setFromSql copies each column into a private field, and the getters
 * then expose the values read-only. Some columns must exist in the row. Others are wrapped so that
 * a failed read leaves the Java default (null or 0). The class has no setters, so the row read is
 * the only way to fill an instance.
 */
package fr.seltetix.watchdogkiosque.obj;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Equipement {
		
	/**
	 * Fields are assigned only inside setFromSql. An instance made with the implicit default
	 * constructor keeps every String at null and every number at 0.
	 */
	private String id;
	private String name;
	private String ip;
	private String timeOut;
	private String urlWebPage;
	private String containPage;
	private String containPageUnavailable;
	private String sshLogin;
	private String sshMdp;
	private String sshPort;
	private String sshCmdCheck;
	private String sshCmdPid;
	/**
	 * Numeric fields fall back to 0 when their column cannot be read, and also when the column
	 * holds SQL NULL, because JDBC getInt and getLong return 0 for NULL.
	 */
	private int nbLecteurBadge;
	/**
	 * Declared long but filled through getInt, so the stored value never exceeds the int range.
	 * The same holds for delayBetweenKillSynchro.
	 */
	private long delayBetweenReboot;
	private long delayBetweenKillSynchro;
	private String errorCodeForReboot;
	private String errorCodeForKill;
	private String retryCheck;
	private String pathCheckRFIDReader;
	private String cmdCheckProgSynchro;
	private String ntwCheckBorneMySqlDriver;
	private String ntwCheckBorneMySqlUrl;
	private String ntwCheckBorneMySqlLogin;
	private String ntwCheckBorneMySqlPwd;
	private String configurationTableMysql;
	private int sendTrameSleeping;
	private long synchroDelay;
	private String pathFileDownloadTest;
	private String connectorIp;
	private int connectorPort;
	private int mode;
	private String fileStateAfterReboot;
	private String pingTest;
	private String phoneIdBorne;
	private String cmdKillSynchroRtls;
	private String plageIPns20;
	
	/**
	 * setFromSql looks up every value by these column labels. If a column is renamed in the
	 * schema, the matching constant must change, or the read fails or falls back to a default.
	 */
	public static final String TABLE_NAME = "Equipement";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_IP = "ip";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TIMEOUT = "timeOut";
	public static final String COLUMN_URLWEBPAGE = "urlWebPage";
	public static final String COLUMN_CONTAINPAGE = "containPage";
	public static final String COLUMN_CONTAINPAGE_UNAVAILABLE = "containPageUnavailable";
	public static final String COLUMN_SSHLOGIN = "sshLogin";
	public static final String COLUMN_SSHMDP = "sshMdp";
	public static final String COLUMN_SSHPORT = "sshPort";
	public static final String COLUMN_SSHCHECK = "sshCmdCheck";
	public static final String COLUMN_SSHPID = "sshCmdPid";
	public static final String COLUMN_NBLECTEURBADGE = "nbLecteurBadge";
	public static final String COLUMN_DELAYBETWEENREBOOT = "delayBetweenReboot";
	public static final String COLUMN_DELAYBETWEENKILLSYNCHRO = "delayBetweenKillSynchro";
	public static final String COLUMN_RETRY = "retryCheck";
	public static final String COLUMN_ERRORCODEFORREBOOT = "errorCodeForReboot";
	public static final String COLUMN_ERRORCODEFORKILL = "errorCodeForKill";
	public static final String COLUMN_PATHCHECKRFIDREADER = "pathCheckRFIDReader";
	public static final String COLUMN_CMDCHECKPROGSYNCHRO = "cmdCheckProgSynchro";
	public static final String COLUMN_NTWCHECKBORNEMYSQLDRIVER = "ntwCheckBorneMySqlDriver";
	public static final String COLUMN_NTWCHECKBORNEMYSQLURL = "ntwCheckBorneMySqlUrl";
	public static final String COLUMN_NTWCHECKBORNEMYSQLLOGIN = "ntwCheckBorneMySqlLogin";
	public static final String COLUMN_NTWCHECKBORNEMYSQLPWD = "ntwCheckBorneMySqlPwd";
	public static final String COLUMN_CONFIGURATION_TABLE = "configurationTableMysql";
	public static final String COLUMN_PHONE_ID_BORNE = "phoneIdBorne";
	public static final String COLUMN_SEND_TRAME_SLEEPING = "sendTrameSleeping";
	public static final String COLUMN_SYNCHRO_DELAY = "synchroDelay";
	public static final String COLUMN_PATH_FILE_DOWNLOAD_TEST = "pathFileDownloadTest";
	public static final String COLUMN_CONNECTOR_IP = "connectorIp";
	public static final String COLUMN_CONNECTOR_PORT = "connectorPort";
	public static final String COLUMN_MODE = "mode";
	public static final String COLUMN_FILE_STATE_AFTER_REBOOT = "fileStateAfterReboot";
	public static final String COLUMN_PING_TEST = "pingTest";
	public static final String COLUMN_CMD_KILL_SYNCHRO_RTLS = "cmdKillSynchroRtls";
	public static final String COLUMN_PLAGE_IP_NS20 = "plageIPns20";
	
	

	

	public String getErrorCodeForReboot() {
		return errorCodeForReboot;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public String getTimeOut() {
		return timeOut;
	}

	public String getUrlWebPage() {
		return urlWebPage;
	}

	public String getContainPage() {
		return containPage;
	}

	public String getSshLogin() {
		return sshLogin;
	}

	public String getSshMdp() {
		return sshMdp;
	}

	public String getSshPort() {
		return sshPort;
	}

	public String getSshCmdCheck() {
		return sshCmdCheck;
	}

	public String getSshCmdPid() {
		return sshCmdPid;
	}

	public String getRetryCheck() {
		return retryCheck;
	}
	
	/**
	 * Builds an Equipement from the current row of rs. The caller must already have moved the
	 * cursor onto a row, for example with rs.next(), and this method never advances it. Any
	 * SQLException from an unguarded read propagates, and no partial object is returned in that
	 * case.
	 */
	public static Equipement setFromSql(ResultSet rs) throws SQLException
	{
		Equipement eq = new Equipement();
		// These twelve String reads and the three at
		// errorCodeForReboot/errorCodeForKill/retryCheck are unguarded. A missing column makes the
		// whole call fail, so these columns are effectively required.
		eq.id = rs.getString(COLUMN_ID);
		eq.name = rs.getString(COLUMN_NAME);
		eq.ip = rs.getString(COLUMN_IP);
		eq.timeOut = rs.getString(COLUMN_TIMEOUT);
		eq.urlWebPage = rs.getString(COLUMN_URLWEBPAGE);
		eq.containPage = rs.getString(COLUMN_CONTAINPAGE);
		eq.containPageUnavailable = rs.getString(COLUMN_CONTAINPAGE_UNAVAILABLE);
		eq.sshLogin = rs.getString(COLUMN_SSHLOGIN);
		eq.sshMdp = rs.getString(COLUMN_SSHMDP);
		eq.sshPort = rs.getString(COLUMN_SSHPORT);
		eq.sshCmdCheck = rs.getString(COLUMN_SSHCHECK);
		eq.sshCmdPid = rs.getString(COLUMN_SSHPID);
		
		// Optional column: any exception is swallowed and the field keeps its default. For
		// example, a row without nbLecteurBadge yields getNbLecteurBadge() == 0 instead of an
		// error.
		try 
		{
			eq.nbLecteurBadge = rs.getInt(COLUMN_NBLECTEURBADGE);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			// The int result is widened to long on assignment. A value such as 60000 is stored as
			// 60000L.
			eq.delayBetweenReboot = rs.getInt(COLUMN_DELAYBETWEENREBOOT);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.delayBetweenKillSynchro = rs.getInt(COLUMN_DELAYBETWEENKILLSYNCHRO);
		} catch (Exception e) 
		{
		}
		
		// Required again: unlike the surrounding guarded reads, a missing column here aborts the
		// whole call.
		eq.errorCodeForReboot = rs.getString(COLUMN_ERRORCODEFORREBOOT);
		eq.errorCodeForKill = rs.getString(COLUMN_ERRORCODEFORKILL);
		eq.retryCheck = rs.getString(COLUMN_RETRY);
		
		try 
		{
			// Each guarded String read leaves the field null when the column is absent, so callers
			// of the matching getter must handle null.
			eq.pathCheckRFIDReader = rs.getString(COLUMN_PATHCHECKRFIDREADER);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.cmdCheckProgSynchro = rs.getString(COLUMN_CMDCHECKPROGSYNCHRO);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.ntwCheckBorneMySqlDriver = rs.getString(COLUMN_NTWCHECKBORNEMYSQLDRIVER);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.ntwCheckBorneMySqlUrl = rs.getString(COLUMN_NTWCHECKBORNEMYSQLURL);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.ntwCheckBorneMySqlLogin = rs.getString(COLUMN_NTWCHECKBORNEMYSQLLOGIN);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.ntwCheckBorneMySqlPwd = rs.getString(COLUMN_NTWCHECKBORNEMYSQLPWD);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.configurationTableMysql = rs.getString(COLUMN_CONFIGURATION_TABLE);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.phoneIdBorne = rs.getString(COLUMN_PHONE_ID_BORNE);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.sendTrameSleeping = rs.getInt(COLUMN_SEND_TRAME_SLEEPING);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			// Only synchroDelay is read with getLong, so it alone keeps values beyond the int
			// range.
			eq.synchroDelay = rs.getLong(COLUMN_SYNCHRO_DELAY);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.pathFileDownloadTest = rs.getString(COLUMN_PATH_FILE_DOWNLOAD_TEST);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.connectorIp = rs.getString(COLUMN_CONNECTOR_IP);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.connectorPort = rs.getInt(COLUMN_CONNECTOR_PORT);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			// mode falls back to 0 when absent, the same value it gets from SQL NULL, so the two
			// cases cannot be told apart afterwards.
			eq.mode = rs.getInt(COLUMN_MODE);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.fileStateAfterReboot = rs.getString(COLUMN_FILE_STATE_AFTER_REBOOT);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.pingTest = rs.getString(COLUMN_PING_TEST);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.cmdKillSynchroRtls = rs.getString(COLUMN_CMD_KILL_SYNCHRO_RTLS);
		} catch (Exception e) 
		{
		}
		
		try 
		{
			eq.plageIPns20 = rs.getString(COLUMN_PLAGE_IP_NS20);
		} catch (Exception e) 
		{
		}
		
		// Every field not set above stays at its default. The returned object is always non-null.
		return eq;
	}

	public String getPathCheckRFIDReader() {
		return pathCheckRFIDReader;
	}
	
	/**
	 * Returns 0 when the column was missing or NULL (see the guarded read in setFromSql).
	 */
	public int getNbLecteurBadge()
	{
		return nbLecteurBadge;
	}

	public long getDelayBetweenReboot() {
		return delayBetweenReboot;
	}

	public String getErrorCodeForKill() {
		return errorCodeForKill;
	}

	public String getCmdCheckProgSynchro() {
		return cmdCheckProgSynchro;
	}

	public String getNtwCheckBorneMySqlDriver() {
		return ntwCheckBorneMySqlDriver;
	}

	public String getNtwCheckBorneMySqlUrl() {
		return ntwCheckBorneMySqlUrl;
	}

	public String getNtwCheckBorneMySqlLogin() {
		return ntwCheckBorneMySqlLogin;
	}

	public String getNtwCheckBorneMySqlPwd() {
		return ntwCheckBorneMySqlPwd;
	}

	public String getConfigurationTableMysql() {
		return configurationTableMysql;
	}

	public String getPhoneIdBorne() {
		return phoneIdBorne;
	}

	public int getSendTrameSleeping() {
		return sendTrameSleeping;
	}

	public long getSynchroDelay() {
		return synchroDelay;
	}

	public String getContainPageUnavailable() {
		return containPageUnavailable;
	}

	public String getConnectorIp() {
		return connectorIp;
	}

	public int getConnectorPort() {
		return connectorPort;
	}

	public String getPathFileDownloadTest() {
		return pathFileDownloadTest;
	}

	public String getFileStateAfterReboot() {
		return fileStateAfterReboot;
	}

	public String getPingTest() {
		return pingTest;
	}

	public String getCmdKillSynchroRtls() {
		return cmdKillSynchroRtls;
	}

	public String getPlageIPns20() {
		return plageIPns20;
	}
	/**
	 * Like getDelayBetweenReboot, this holds a value read with getInt, so it fits in int despite
	 * the long return type.
	 */
	public long getDelayBetweenKillSynchro() {
		return delayBetweenKillSynchro;
	}
	
	
}
