/*
 * Persists the watchdog's state in one SQLite file: queued mails, events, per-kiosk state, and
 * reads of equipment, mail configuration, mail content and active configuration rows. A single
 * lazily built instance creates the file and base tables on first use. Schema changes are applied
 * separately by migrateTables, which is guided by a one-row version table. Every operation opens
 * its own connection through open() and closes it before returning. Reads loop while the thrown
 * SQLiteException message contains SQLITE_BUSY, and writes go through executeSimpleUpdate, which
 * counts failed statements in nbEchecs. setUri must be called before the first getInstance,
 * because both file creation and every connection use that static path.
 */
package fr.seltetix.watchdogkiosque.handler;

import fr.seltetix.watchdogkiosque.obj.Equipement;
import fr.seltetix.watchdogkiosque.obj.Event;
import fr.seltetix.watchdogkiosque.obj.MailConfig;
import fr.seltetix.watchdogkiosque.obj.MailContent;
import fr.seltetix.watchdogkiosque.obj.MailData;
import fr.seltetix.watchdogkiosque.obj.StateKiosque;
import fr.seltetix.watchdogkiosque.utils.Config;
import fr.seltetix.watchdogkiosque.utils.LoggerFactory;
import fr.seltetix.watchdogkiosque.utils.QueryParameters;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteException;
import org.sqlite.SQLiteOpenMode;

public class SQLiteHandler {

    /**
     * Built on the first getInstance call; later calls reuse it, so nbEchecs accumulates over the
     * whole run.
     */
    private static SQLiteHandler instance = null;
    /**
     * Filesystem path of the database file. open() prefixes it with jdbc:sqlite:, and create()
     * makes the file and its directories from it. It stays null until setUri is called.
     */
    private static String uri;
    private static Config properties = Config.getInstance();
    /**
     * Pause in milliseconds between attempts after SQLITE_BUSY. Most read methods also sleep it
     * once after a successful pass, so each such read takes at least this long.
     */
    private static long busywaiting = 1000L;
    private final static int DB_VERSION = 1;
    /**
     * Counts executeSimpleUpdate calls that ended with a negative result. It is never reset;
     * migrateTables only compares its value before and after a migration block.
     */
    private int nbEchecs = 0;

    /**
     * On the first call this constructs the instance, creates the file, then creates the tables,
     * in that order. It does not migrate; migrateTables has to be called separately.
     */
    public static SQLiteHandler getInstance() {

        if (SQLiteHandler.instance == null) {

            SQLiteHandler.instance = new SQLiteHandler();
            // The file's parent directories must exist before createTables, because SQLite can
            // create the file on connect but not the directories leading to it.
            SQLiteHandler.instance.create();
            SQLiteHandler.instance.createTables();

        }

        return SQLiteHandler.instance;
    }

    /**
     * Private so that instances come only from getInstance, which also runs the file and table
     * setup.
     */
    private SQLiteHandler() {

    }

    /**
     * Connects to the database and returns a connection object, or null on failure
     */
    public Connection open() {

        // Returns null when the driver fails or uri is unset. Callers then hit a
        // NullPointerException inside their outer try, which is logged, and they return their
        // default value.
        Connection conn = null;

        try {
            SQLiteConfig config = new SQLiteConfig();
            // FULLMUTEX opens the connection in serialized mode, so SQLite guards the connection
            // with its own mutex if threads share it.
            config.setOpenMode(SQLiteOpenMode.FULLMUTEX);
            // The driver itself waits up to 5000 ms on a locked database before SQLITE_BUSY
            // reaches the retry loops in the callers, so the two waits add up.
            config.setBusyTimeout("5000");
            String sqliteuri = "jdbc:sqlite:" + SQLiteHandler.uri;
            conn = DriverManager.getConnection(sqliteuri, config.toProperties());

        } catch (Exception e) {

            LoggerFactory.getLogger().error("", e);
        }

        return conn;
    }


    /**
     * Creates the main database file
     */
    public boolean create() {
        // Reports true whenever no IOException occurs. createNewFile returning false because the
        // file already exists still counts as success.
        boolean result = false;
        File dbfile = new File(SQLiteHandler.uri);
        File parent = dbfile.getAbsoluteFile().getParentFile();

        // Logs the absolute path of the database file itself, not of its parent directory.
        LoggerFactory.getLogger().debug("FILE PARENT = " + dbfile.getAbsoluteFile());
        if (!parent.exists()) {
            // The mkdirs result is not checked. If the directories cannot be made, createNewFile
            // throws IOException and the method returns false.
            parent.mkdirs();
        }
        try {
            dbfile.createNewFile();
            result = true;
        } catch (IOException e) {

            LoggerFactory.getLogger().error("", e);
            result = false;
        }
        return result;
    }

    /**
     * Ignores a null connection, and discards any SQLException raised while closing.
     */
    public void close(Connection conn) {

        if (conn != null) {

            try {
                conn.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Creates all required tables for the database
     */
    public void createTables() {

        // Every table is created with IF NOT EXISTS, so running this on each startup leaves
        // existing data intact.
        LoggerFactory.getLogger().info("CREATION DE LA BDD");

        createMailToSendTable();
        createEventTable();
        createStateKiosqueTable();

        // Runs last; on a fresh database it seeds version 0, which tells migrateTables to apply
        // its first block.
        createSchemaVersionTable();
    }

    /**
     * Créer la table de comptage des migrations de la BDD.
     */
    private void createSchemaVersionTable()  {
        // CHECK (id = 1) limits the table to a single row with id 1, which is the row lireVersion
        // and ecrireVersion address.
        String sql = "CREATE TABLE IF NOT EXISTS schema_version ( id INTEGER PRIMARY KEY CHECK (id = 1), version INTEGER NOT NULL)";
        LoggerFactory.getLogger().debug("createSchemaVersionTable : " + sql);
        executeSimpleUpdate(sql, null);
        // Inserts only when the table is empty, so a version already stored survives every restart
        // instead of falling back to 0.
        sql = "INSERT INTO schema_version(id, version) SELECT 1, 0 WHERE NOT EXISTS (SELECT 1 FROM schema_version)";
        LoggerFactory.getLogger().debug("createSchemaVersionTable : " + sql);
        executeSimpleUpdate(sql, null);
    }

    private void createOptionTable() {

        // Stores generic property/value text pairs under an autoincremented id, the same two
        // columns that convert fills.
        String sql = "CREATE TABLE IF NOT EXISTS option (id INTEGER NOT NULL, property TEXT,value TEXT, PRIMARY KEY(\"id\" AUTOINCREMENT))";

        LoggerFactory.getLogger().debug(sql);
        executeSimpleUpdate(sql, null);
    }

    /**
     * Returns 0 when the row is missing, the query throws, or no connection opens. This makes
     * migrateTables replay version 1, which is written to tolerate being run again.
     */
    private int lireVersion() {
        int version = 0;
        Connection conn = null;
        try {
            conn = open();
            ResultSet rs = conn.createStatement().executeQuery("SELECT version FROM schema_version WHERE id = 1");
            if (rs.next()) version = rs.getInt(1);
        } catch (Exception e) {
            LoggerFactory.getLogger().error("", e);
        } finally {
            close(conn);
        }
        return version;
    }

    /**
     * Overwrites the version in the single row with id 1. A failure here increments nbEchecs, but
     * only after migrateTables has already made its comparison.
     */
    private void ecrireVersion(int version) {
        QueryParameters query = new QueryParameters();
        query.addParameter(1, version);
        executeSimpleUpdate("UPDATE schema_version SET version = ? WHERE id = 1", query);
    }

    /**
     * Migre la BDD selon le schéma de la version appliquée.
     */
    public void migrateTables() {
        int version = lireVersion();
        // Snapshot of the failure counter, so only failures from this block decide whether the
        // version is raised.
        int nbEchecsAvant = nbEchecs;

        // Each block applies only when the stored version is below its target. Further steps go in
        // new blocks with higher numbers and the same guard.
        if (version < 1) {

            if (!colonneExiste("Equipement", "pingTest")) {
                executeSimpleUpdate("ALTER TABLE \"Equipement\" ADD COLUMN \"pingTest\" TEXT NOT NULL DEFAULT '203.0.113.10'", null);
            }
            if (!colonneExiste("Equipement", "cmdKillSynchroRtls")) {
                executeSimpleUpdate("ALTER TABLE \"Equipement\" ADD COLUMN \"cmdKillSynchroRtls\" TEXT NOT NULL DEFAULT 'pkill -f SiteSynchroRtls.jar'", null);

            }
            if (!colonneExiste("Equipement", "plageIPns20")) {
                executeSimpleUpdate("ALTER TABLE \"Equipement\" ADD COLUMN \"plageIPns20\" TEXT NOT NULL DEFAULT '192.168.225.0'", null);

            }
            if (!colonneExiste("Equipement", "delayBetweenKillSynchro")) {
                executeSimpleUpdate("ALTER TABLE \"Equipement\" ADD COLUMN \"delayBetweenKillSynchro\" INTEGER NOT NULL DEFAULT 3600000", null);


            }
            if (!colonneExiste("stateKiosque", "lastKillSynchro")) {
                executeSimpleUpdate("ALTER TABLE \"stateKiosque\" ADD COLUMN \"lastKillSynchro\" INTEGER NOT NULL DEFAULT 0", null);

            }
            // These two UPDATEs set fixed values, so replaying them gives the same result.
            executeSimpleUpdate("UPDATE mailConfig SET url='mail.company.example'", null);
            executeSimpleUpdate("UPDATE Equipement SET errorCodeForKill=576", null);
            // The seven keys inserted below are deleted first, so a replay leaves one row per key
            // instead of duplicates.
            executeSimpleUpdate("DELETE FROM mailContent WHERE details='mail.content.equipment.reboot.encours'", null);
            executeSimpleUpdate("DELETE FROM mailContent WHERE details='mail.content.equipment.relaunch.kiosque'", null);
            executeSimpleUpdate("DELETE FROM mailContent WHERE details='mail.content.equipment.relaunch.synchro'", null);
            executeSimpleUpdate("DELETE FROM mailContent WHERE details='mail.content.equipment.relaunch.inter.principale'", null);
            executeSimpleUpdate("DELETE FROM mailContent WHERE details='mail.content.equipment.relaunch.inter.secondaire'", null);
            executeSimpleUpdate("DELETE FROM mailContent WHERE details='mail.content.equipment.refresh.inter.principale'", null);
            executeSimpleUpdate("DELETE FROM mailContent WHERE details='mail.content.equipment.refresh.inter.secondaire'", null);
            // Tokens such as %KIOSQUE_NAME% and %DATE% are stored literally in the subject and
            // text columns.
            executeSimpleUpdate("INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES('1','1','[%KIOSQUE_NAME%] Demande de redémarrage du kiosque le %DATE%','Demande de redémarrage du kiosque le %DATE%','mail.content.equipment.reboot.encours')", null);
            executeSimpleUpdate("INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES('1','1','[%KIOSQUE_NAME%] Relancement du kiosque %DATE%','Relancement du kiosque %DATE%','mail.content.equipment.relaunch.kiosque')", null);
            executeSimpleUpdate("INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES('1','1','[%KIOSQUE_NAME%] Relancement du programme de synchronisation %DATE%','Relancement du programme de synchronisation %DATE%','mail.content.equipment.relaunch.synchro')", null);
            // Inside an SQL string literal, two single quotes stand for one apostrophe.
            executeSimpleUpdate("INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES('1','1','[%KIOSQUE_NAME%] Redémarrage de l''interface réseau principale %DATE%','Résultat de la commande<br/>%LIST_ERRORS%','mail.content.equipment.relaunch.inter.principale')", null);
            executeSimpleUpdate("INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES('1','1','[%KIOSQUE_NAME%] Redémarrage de l''interface réseau secondaire %DATE%','Résultat de la commande<br/>%LIST_ERRORS%','mail.content.equipment.relaunch.inter.secondaire')", null);
            executeSimpleUpdate("INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES('1','1','[%KIOSQUE_NAME%] Raffraîchissement de la configuration du réseau principale %DATE%','Résultat de la commande<br/>%LIST_ERRORS%','mail.content.equipment.refresh.inter.principale')", null);
            executeSimpleUpdate("INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES('1','1','[%KIOSQUE_NAME%] Raffraîchissement de la configuration du réseau secondaire %DATE%','Résultat de la commande<br/>%LIST_ERRORS%','mail.content.equipment.refresh.inter.secondaire')", null);
            executeSimpleUpdate("INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES('1','1','[RESOLU][%KIOSQUE_NAME%] %NOTIF% %DATE%','%LIST_ERRORS% le %DATE%','mail.content.equipment.resolu')", null);
            executeSimpleUpdate("UPDATE mailContent set subject='[ANOMALIE][%KIOSQUE_NAME%] %DATE%' WHERE details='mail.content.equipment'", null);
            // ...à ajouter chaque migration ICI.

            // Une instruction en échec : la version reste, la migration est rejouée au prochain démarrage
            if (nbEchecs == nbEchecsAvant) version = 1;
        }
        // Always written back. Example: stored 0 and an ALTER fails, so nbEchecs rises, version
        // stays 0, and 0 is rewritten. When stored is already 1, the block is skipped and 1 is
        // rewritten.
        ecrireVersion(version);
    }

    private boolean colonneExiste(String table, String colonne) {
        boolean existe = false;
        Connection conn = null;
        try {
            conn = open();
            ResultSet rs = conn.createStatement().executeQuery("PRAGMA table_info(\"" + table + "\")");
            while (rs.next()) {
                // The comparison ignores case, matching SQLite's case-insensitive handling of
                // column names.
                if (rs.getString("name").equalsIgnoreCase(colonne)) existe = true;

            }
        } catch (Exception e) {
            LoggerFactory.getLogger().error("", e);
        } finally {
            close(conn);
        }
        return existe;
    }

    /**
     * Create Mail Table
     */

    private void createMailToSendTable() {

        // A row starts with sended 0. selectMailsToSend picks up only such rows, and
        // markToMailSended sets the flag to 1. The tabs are plain SQL whitespace.
        String sql = "CREATE TABLE IF NOT EXISTS \"mail\" (\t"
                + "\"id\"\t"
                + "INTEGER NOT NULL,"
                + "\t\"date\"\tINTEGER NOT NULL DEFAULT 0,"
                + "\t\"to\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"cc\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"cci\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"object\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"content\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"sended\"\tINTEGER NOT NULL DEFAULT 0,"
                + "\t\"details\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"nameEquipement\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"idConfig\"\tTEXT NOT NULL DEFAULT '',"
                + "\tPRIMARY KEY(\"id\" AUTOINCREMENT))";

        executeSimpleUpdate(sql, null);
    }

    private void createEventTable() {

        // Each event row holds an integer date, a kiosk name and a message, and is written only by
        // insertEvent.
        String sql = "CREATE TABLE IF NOT EXISTS \"event\" (\t"
                + "\"id\"\t"
                + "INTEGER NOT NULL,"
                + "\t\"date\"\tINTEGER NOT NULL DEFAULT 0,"
                + "\t\"kiosque_name\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"message\"\tTEXT NOT NULL DEFAULT '',"
                + "\tPRIMARY KEY(\"id\" AUTOINCREMENT))";

        executeSimpleUpdate(sql, null);
    }

    private void createStateKiosqueTable() {

        // Includes lastKillSynchro, so a database created by this version already has the column
        // that migration version 1 adds to older files.
        String sql = "CREATE TABLE IF NOT EXISTS \"stateKiosque\" (\t"
                + "\"id\"\t"
                + "INTEGER NOT NULL,"
                + "\t\"ip\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"name\"\tTEXT NOT NULL DEFAULT '',"
                + "\t\"lastErrorCode\"\tINTEGER NOT NULL DEFAULT 0,"
                + "\t\"lastCheck\"\tINTEGER NOT NULL DEFAULT 0,"
                + "\t\"lastReboot\"\tINTEGER NOT NULL DEFAULT 0,"
                + "\t\"lastKillSynchro\"\tINTEGER NOT NULL DEFAULT 0,"
                + "\t\"idEquipement\"\tTEXT NOT NULL DEFAULT '',"
                + "\tPRIMARY KEY(\"id\" AUTOINCREMENT))";

        executeSimpleUpdate(sql, null);
    }



    /******************************************************************************
     * SELECT STATEMENT
     *******************************************************************************/

    public List<MailData> selectMailsToSend() {

        // On SQLITE_BUSY the query is retried after a pause. Any other SQLiteException ends the
        // loop with whatever was collected. Other exceptions are logged and the list is returned
        // as it stands, which is empty when no connection opens.
        List<MailData> mails = new ArrayList<MailData>();
        String sql = "SELECT * FROM \"mail\" WHERE sended=0";

        Connection conn = null;
        boolean busy = true;

        try {

            conn = open();

            while (busy) {

                try {

                    ResultSet rs = conn.createStatement().executeQuery(sql);

                    while (rs.next()) {

                        MailData mail = MailData.setFromSql(rs);
                        mails.add(mail);
                    }

                    busy = false;

                } catch (SQLiteException e) {

                    e.printStackTrace();
                    // Setting busy from the message keeps the loop running only for lock
                    // contention. Any other SQLite error exits after the sleep below.
                    busy = e.getMessage().contains("SQLITE_BUSY");
                }

                try {

                    // Runs after every pass, including the successful one, before the loop
                    // condition is checked again.
                    Thread.sleep(SQLiteHandler.busywaiting);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {

            LoggerFactory.getLogger().error("", e);
        } finally {

            // Closing the connection also releases the statements and result sets opened on it in
            // the loop.
            if (conn != null) {

                try {

                    conn.close();

                } catch (SQLException e) {
                }
            }
        }
        return mails;

    }



    /**
     * Returns 0 for a null id, for no matching row, or on error. If several rows share the
     * idEquipement, the first row returned wins.
     */
    public long getDateLastReboot(String equipementId) {

        long result = 0;

        if (equipementId != null) {

            String sql = "SELECT lastReboot FROM \"stateKiosque\" WHERE idEquipement=?";

            Connection conn = null;
            boolean busy = true;

            try {

                conn = open();

                while (busy) {

                    try {

                        PreparedStatement statement = conn.prepareStatement(sql);
                        statement.setString(1, equipementId);
                        ResultSet rs = statement.executeQuery();

                        if (rs.next()) {

                            result = rs.getLong("lastReboot");

                        }

                        busy = false;

                    } catch (SQLiteException e) {

                        e.printStackTrace();
                        busy = e.getMessage().contains("SQLITE_BUSY");
                    }

                    try {

                        Thread.sleep(SQLiteHandler.busywaiting);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {

                LoggerFactory.getLogger().error("", e);

            } finally {

                if (conn != null) {

                    try {

                        conn.close();

                    } catch (SQLException e) {
                    }
                }
            }
        }

        return result;

    }


    /**
     * Same lookup and defaults as getDateLastReboot, but reads the lastKillSynchro column, which
     * updateDateKillSynchro writes.
     */
    public long getDateLastKillSynchro(String equipementId) {

        long result = 0;

        if (equipementId != null) {

            String sql = "SELECT lastKillSynchro FROM \"stateKiosque\" WHERE idEquipement=?";


            Connection conn = null;
            boolean busy = true;

            try {

                conn = open();

                while (busy) {

                    try {

                        PreparedStatement statement = conn.prepareStatement(sql);
                        statement.setString(1, equipementId);
                        ResultSet rs = statement.executeQuery();

                        if (rs.next()) {

                            result = rs.getLong("lastKillSynchro");

                        }

                        busy = false;

                    } catch (SQLiteException e) {

                        e.printStackTrace();
                        busy = e.getMessage().contains("SQLITE_BUSY");
                    }

                    try {

                        Thread.sleep(SQLiteHandler.busywaiting);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {

                LoggerFactory.getLogger().error("", e);

            } finally {

                if (conn != null) {

                    try {

                        conn.close();

                    } catch (SQLException e) {
                    }
                }
            }
        }

        return result;

    }

    /**
     * The ip is trimmed before binding. The method returns null for a null ip, no match or any
     * error, and maps only the first matching row.
     */
    public StateKiosque getStateKiosqueByIp(String ip) {

        StateKiosque result = null;

        if (ip != null) {

            String sql = "SELECT * FROM \"stateKiosque\" WHERE ip=?";

            Connection conn = null;
            boolean busy = true;

            try {

                conn = open();

                while (busy) {

                    try {

                        PreparedStatement statement = conn.prepareStatement(sql);
                        statement.setString(1, ip.trim());
                        ResultSet rs = statement.executeQuery();

                        if (rs.next()) {

                            result = StateKiosque.setFromSql(rs);

                        }

                        busy = false;

                    } catch (SQLiteException e) {

                        e.printStackTrace();
                        busy = e.getMessage().contains("SQLITE_BUSY");
                    }

                    try {

                        Thread.sleep(SQLiteHandler.busywaiting);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {

                LoggerFactory.getLogger().error("", e);

            } finally {

                if (conn != null) {

                    try {

                        conn.close();

                    } catch (SQLException e) {
                    }
                }
            }
        }

        return result;

    }

    /**
     * The id is trimmed and compared as text, because idEquipement is a TEXT column. Returns null
     * when absent.
     */
    public StateKiosque getStateKiosqueByIdEquipement(String id) {

        StateKiosque result = null;

        if (id != null) {

            String sql = "SELECT * FROM \"stateKiosque\" WHERE idEquipement=?";

            Connection conn = null;
            boolean busy = true;

            try {

                conn = open();

                while (busy) {

                    try {

                        PreparedStatement statement = conn.prepareStatement(sql);
                        statement.setString(1, id.trim());
                        ResultSet rs = statement.executeQuery();

                        if (rs.next()) {

                            result = StateKiosque.setFromSql(rs);

                        }

                        busy = false;

                    } catch (SQLiteException e) {

                        e.printStackTrace();
                        busy = e.getMessage().contains("SQLITE_BUSY");
                    }

                    try {

                        Thread.sleep(SQLiteHandler.busywaiting);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {

                LoggerFactory.getLogger().error("", e);

            } finally {

                if (conn != null) {

                    try {

                        conn.close();

                    } catch (SQLException e) {
                    }
                }
            }
        }

        return result;

    }


    /**
     * insertOrUpdateStateKiosque uses this lookup, so the kiosk name is the key that decides
     * between insert and update.
     */
    public StateKiosque getStateKiosqueByName(String name) {

        StateKiosque result = null;

        if (name != null) {

            String sql = "SELECT * FROM \"stateKiosque\" WHERE name=?";

            Connection conn = null;
            boolean busy = true;

            try {

                conn = open();

                while (busy) {

                    try {

                        PreparedStatement statement = conn.prepareStatement(sql);
                        statement.setString(1, name.trim());
                        ResultSet rs = statement.executeQuery();

                        if (rs.next()) {

                            result = StateKiosque.setFromSql(rs);

                        }

                        busy = false;

                    } catch (SQLiteException e) {

                        e.printStackTrace();
                        busy = e.getMessage().contains("SQLITE_BUSY");
                    }

                    try {

                        Thread.sleep(SQLiteHandler.busywaiting);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {

                LoggerFactory.getLogger().error("", e);

            } finally {

                if (conn != null) {

                    try {

                        conn.close();

                    } catch (SQLException e) {
                    }
                }
            }
        }

        return result;

    }

    public StateKiosque getStateKiosqueById(int id) {

        StateKiosque result = null;

        // The int is placed inside quotes as '5'. SQLite converts that text to a number when
        // comparing it with the INTEGER id column, so the lookup still matches row 5.
        String sql = "SELECT * FROM \"stateKiosque\" WHERE id='" + id + "'";

        Connection conn = null;
        boolean busy = true;

        try {

            conn = open();

            while (busy) {

                try {

                    ResultSet rs = conn.createStatement().executeQuery(sql);

                    if (rs.next()) {

                        result = StateKiosque.setFromSql(rs);

                    }

                    busy = false;

                } catch (SQLiteException e) {

                    e.printStackTrace();
                    busy = e.getMessage().contains("SQLITE_BUSY");
                }

                try {

                    Thread.sleep(SQLiteHandler.busywaiting);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {

            LoggerFactory.getLogger().error("", e);

        } finally {

            if (conn != null) {

                try {

                    conn.close();

                } catch (SQLException e) {
                }
            }
        }

        return result;

    }

    /**
     * Results are keyed 1, 2, 3, and so on, in row order. configId must not be null, because the
     * trim happens before the try and its exception reaches the caller.
     */
    public Map<Integer, Equipement> getEquipementByConfigId(String configId) {

        Map<Integer, Equipement> equipements = new HashMap<>();

        String sql = "SELECT * FROM \"Equipement\" WHERE idConfig=? AND active=1";
        String idConfig = configId.trim();

        Connection conn = null;
        boolean busy = true;

        try {

            conn = open();
            int i = 1;

            // Unlike the other reads, this loop does not sleep between attempts; only the driver's
            // 5000 ms busy timeout separates them.
            while (busy) {

                try {

                    PreparedStatement statement = conn.prepareStatement(sql);
                    statement.setString(1, idConfig);
                    ResultSet rs = statement.executeQuery();

                    while (rs.next()) {

                        equipements.put(i, Equipement.setFromSql(rs));
                        i++;
                    }

                    busy = false;

                } catch (SQLiteException e) {

                    e.printStackTrace();
                    busy = e.getMessage().contains("SQLITE_BUSY");
                }
            }

        } catch (Exception e) {

            LoggerFactory.getLogger().error("", e);

        } finally {

            if (conn != null) {

                try {

                    conn.close();

                } catch (SQLException e) {
                }
            }
        }

        return equipements;

    }

    /**
     * Returns null when no row has this id or on error. idMailConfig must not be null, because the
     * trim runs outside the try.
     */
    public MailConfig getMailConfigById(String idMailConfig) {

        MailConfig result = null;

        String sql = "SELECT * FROM \"mailConfig\" WHERE id=?";
        String id = idMailConfig.trim();

        Connection conn = null;
        boolean busy = true;

        try {

            conn = open();

            while (busy) {

                try {

                    PreparedStatement statement = conn.prepareStatement(sql);
                    statement.setString(1, id);
                    ResultSet rs = statement.executeQuery();

                    if (rs.next()) {

                        result = MailConfig.setFromSql(rs);

                    }

                    busy = false;

                } catch (SQLiteException e) {

                    e.printStackTrace();
                    busy = e.getMessage().contains("SQLITE_BUSY");
                }

                try {

                    Thread.sleep(SQLiteHandler.busywaiting);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {

            LoggerFactory.getLogger().error("", e);

        } finally {

            if (conn != null) {

                try {

                    conn.close();

                } catch (SQLException e) {
                }
            }
        }

        return result;

    }

    /**
     * Its useful effect is that the first row with active=1 is copied into the Config singleton
     * through setFromSQL. When no row is active, Config is left as it was.
     */
    public ResultSet getConfigActive() {

        ResultSet rs = null;
        String sql = "SELECT * FROM config WHERE active=1";

        Connection conn = null;
        boolean busy = true;

        try {

            conn = open();

            while (busy) {
                // Logged at the start of every pass, including the first, so a single line does
                // not by itself mean contention occurred.
                LoggerFactory.getLogger().debug("getConfigActive : busy");
                try {

                    rs = conn.createStatement().executeQuery(sql);
                    if (rs.next()) {
                        LoggerFactory.getLogger().debug("getConfigActive : DONNEE OK");
                        Config.getInstance().setFromSQL(rs);
                    }
                    busy = false;


                } catch (SQLiteException e) {

                    e.printStackTrace();
                    busy = e.getMessage().contains("SQLITE_BUSY");
                }

                try {

                    Thread.sleep(SQLiteHandler.busywaiting);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {

            LoggerFactory.getLogger().error("", e);

        } finally {

            if (conn != null) {

                try {

                    conn.close();

                } catch (SQLException e) {
                }
            }
        }

        return rs;


    }

    /**
     * Runs in two phases on one connection. First it joins mailContent to mailTemplate to get
     * subject, text, details, template path and template id. Then it adds every mailImage row of
     * that template to the result. It returns null for null details, and with an error logged when
     * no content row matches.
     */
    public MailContent getMailContentByIdConfigAndDetails(String idConfig, String details) {

        MailContent result = null;

        if (details != null) {

            String sql = "SELECT mc.subject,mc.text,mc.details,mt.path,mt.id FROM \"mailContent\" mc  JOIN \"mailTemplate\" mt on mc.idMailTemplate=mt.id  WHERE idConfig=? AND details=?";
            // idConfig must not be null, because the trim happens before the try.
            String idConfigValue = idConfig.trim();
            String detailsValue = details.trim();
            Connection conn = null;
            boolean isMailContent = true;

            try {

                conn = open();

                while (isMailContent) {

                    try {

                        PreparedStatement statement = conn.prepareStatement(sql);
                        statement.setString(1, idConfigValue);
                        statement.setString(2, detailsValue);
                        ResultSet rs = statement.executeQuery();

                        if (rs.next()) {

                            result = MailContent.setFromSql(rs);

                        }

                        isMailContent = false;

                    } catch (SQLiteException e) {

                        e.printStackTrace();
                        isMailContent = e.getMessage().contains("SQLITE_BUSY");
                    }

                    try {

                        Thread.sleep(SQLiteHandler.busywaiting);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                boolean isMailImage = true;

                // Uses the template id read in the first phase, so this query cannot run before
                // that phase has filled result.
                sql = "SELECT * FROM \"mailImage\" WHERE idMailTemplate='" + result.getIdTemplate() + "'";


                // Retries without sleeping while the image query reports SQLITE_BUSY.
                while (isMailImage) {

                    try {

                        ResultSet rs = conn.createStatement().executeQuery(sql);

                        while (rs.next()) {

                            result.addImageFromSql(rs);
                        }

                        isMailImage = false;

                    } catch (SQLiteException e) {

                        e.printStackTrace();
                        isMailImage = e.getMessage().contains("SQLITE_BUSY");
                    }

                }

            } catch (Exception e) {

                LoggerFactory.getLogger().error("", e);

            } finally {

                if (conn != null) {

                    try {

                        conn.close();

                    } catch (SQLException e) {
                    }
                }
            }
        }

        return result;

    }

    /******************************************************************************
     * INSERT STATEMENT
     *******************************************************************************/

    public int insertMailData(MailData mailData) {

        // sended is left to its default of 0, so the new row appears in the next
        // selectMailsToSend. The backticks quote identifiers, which the column named to needs.
        String sql = "INSERT INTO `mail`" + "(`date`,`to`,`cc`,`cci`,`object`,`content`,`details`,`nameEquipement`,`idConfig`) "
                + "VALUES(?,?,?,?,?,?,?,?,?)";

        // Returns the affected row count from executeSimpleUpdate: 1 on success, -1 on failure.
        int res = -1;

        QueryParameters query = new QueryParameters();
        query.addParameter(1, mailData.getDate());
        query.addParameter(2, mailData.getTo());
        query.addParameter(3, mailData.getCc());
        query.addParameter(4, mailData.getCci());
        query.addParameter(5, mailData.getObject());
        query.addParameter(6, mailData.getContent());
        query.addParameter(7, mailData.getDetails());
        query.addParameter(8, mailData.getNameEquipement());
        query.addParameter(9, mailData.getIdConfig());

        res = executeSimpleUpdate(sql, query);

        return res;
    }

    public int insertEvent(Event event) {

        // date, kiosque_name and message map to the three parameters in order; the id is assigned
        // by AUTOINCREMENT.
        String sql = "INSERT INTO event(date,kiosque_name,message) VALUES(?,?,?)";

        int res = -1;

        QueryParameters query = new QueryParameters();
        query.addParameter(1, event.getDate());
        query.addParameter(2, event.getKiosqueName());
        query.addParameter(3, event.getMessage());

        res = executeSimpleUpdate(sql, query);

        return res;
    }

    /**
     * Matches on name only. When a row exists, its id is copied into the caller's object before
     * the update, so the passed object is changed. A null argument returns -1.
     */
    public int insertOrUpdateStateKiosque(StateKiosque stateKiosque) {

        int result = -1;

        if (stateKiosque != null) {

            StateKiosque stateKiosqueFromDb = getStateKiosqueByName(stateKiosque.getName());

            if (stateKiosqueFromDb == null) {

                result = insertStateKiosque(stateKiosque);

            } else {

                stateKiosque.setId(stateKiosqueFromDb.getId());
                result = updateStateKiosque(stateKiosque);

            }
        }

        return result;
    }


    private int insertStateKiosque(StateKiosque stateKiosque) {

        // lastReboot and lastKillSynchro are left out and take their default 0 until the dedicated
        // update methods set them.
        String sql = "INSERT INTO stateKiosque(ip,name,lastErrorCode,lastCheck,idEquipement) VALUES(?,?,?,?,?)";

        int res = -1;

        QueryParameters query = new QueryParameters();
        query.addParameter(1, stateKiosque.getIp());
        query.addParameter(2, stateKiosque.getName());
        query.addParameter(3, stateKiosque.getLastErrorCode());
        query.addParameter(4, stateKiosque.getLastCheck());
        query.addParameter(5, stateKiosque.getIdEquipement());

        res = executeSimpleUpdate(sql, query);

        return res;
    }

    /**
     * Returns the number of updated rows, which is 0 when no stateKiosque row has this
     * idEquipement, so the state row has to be inserted first.
     */
    public int updateDateReboot(String equipementId, long lastReboot) {
        LoggerFactory.getLogger().debug("updateDateReboot : equipementId=" + equipementId + ", lastReboot=" + lastReboot);

        String sql = "UPDATE stateKiosque SET lastReboot = ? WHERE idEquipement= ?";

        int res = -1;

        QueryParameters query = new QueryParameters();
        query.addParameter(1, lastReboot);
        query.addParameter(2, equipementId);

        res = executeSimpleUpdate(sql, query);

        return res;
    }

    public int updateDateKillSynchro(String equipementId, long lastKillSynchro) {
        LoggerFactory.getLogger().debug("updateDateKillSynchro : equipementId=" + equipementId + ", lastKillSynchro=" + lastKillSynchro);

        // Same pattern as updateDateReboot, writing only the lastKillSynchro column.
        String sql = "UPDATE stateKiosque SET lastKillSynchro = ? WHERE idEquipement= ?";

        int res = -1;

        QueryParameters query = new QueryParameters();
        query.addParameter(1, lastKillSynchro);
        query.addParameter(2, equipementId);

        res = executeSimpleUpdate(sql, query);

        return res;
    }

    private int updateStateKiosque(StateKiosque stateKiosque) {

        // lastReboot and lastKillSynchro are not in the SET list, so a full state update keeps the
        // times stored by the dedicated methods.
        String sql = "UPDATE stateKiosque SET ip = ?,name = ?,lastErrorCode = ?,idEquipement = ?,lastCheck = ? WHERE id= ?";

        int res = -1;

        QueryParameters query = new QueryParameters();
        query.addParameter(1, stateKiosque.getIp());
        query.addParameter(2, stateKiosque.getName());
        query.addParameter(3, stateKiosque.getLastErrorCode());
        query.addParameter(4, stateKiosque.getIdEquipement());
        query.addParameter(5, stateKiosque.getLastCheck());
        query.addParameter(6, stateKiosque.getId());

        res = executeSimpleUpdate(sql, query);

        return res;
    }


    /******************************************************************************
     * UPDATE STATEMENT
     *******************************************************************************/


    public int markToMailSended(MailData mailData) {

        // Setting sended to 1 removes the mail from what selectMailsToSend returns. mailData must
        // carry the id read from the database.
        String sql = "UPDATE mail SET sended=? WHERE id=?";

        int res = -1;

        QueryParameters query = new QueryParameters();
        query.addParameter(1, 1);
        query.addParameter(2, mailData.getId());

        res = executeSimpleUpdate(sql, query);

        return res;


    }


    /*
     * Exécute la requête préparée, en réessayant tant que la base est SQLITE_BUSY.
     */

    private int executeSimpleUpdate(String sql, QueryParameters params) {

        // Opened outside the try. If it is null, prepareStatement throws a NullPointerException
        // that the outer catch logs, and the call counts as a failure.
        Connection conn = open();
        int result = -1;

        boolean busy = true;

        try {

            while (busy) {

                try {
                    PreparedStatement preparedStatement = conn.prepareStatement(sql);

                    if (params != null) {

                        // Each index reported by QueryParameters is bound with setObject, so the
                        // driver picks the SQL type from the Java value's class.
                        for (int index : params.getParameterIndexes()) {

                            preparedStatement.setObject(index, params.getParameter(index));
                        }
                    }

                    // Returns the affected row count. CREATE and ALTER give 0, as does an UPDATE
                    // or DELETE that matches no row; neither counts as a failure.
                    result = preparedStatement.executeUpdate();

                    busy = false;

                } catch (SQLiteException e) {

                    // SQLITE_BUSY leads to a sleep and another attempt, with no limit on the
                    // number of attempts. Any other SQLiteException is logged and stops the loop
                    // with result still -1.
                    if (e.getMessage().contains("SQLITE_BUSY")) {

                        try {
                            Thread.sleep(SQLiteHandler.busywaiting);
                        } catch (InterruptedException e1) {
                            LoggerFactory.getLogger().error("Interrupted: " + e1.getMessage());
                        }
                    } else {
                        LoggerFactory.getLogger().error("Error: " + e.getMessage());
                        busy = false;
                    }
                }

            }

        } catch (Exception e) {

            LoggerFactory.getLogger().error("SQLException: " + e.getMessage());

        } finally {

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LoggerFactory.getLogger().error("Error closing connection: " + e.getMessage());
                }
            }
        }

        // Only a negative result counts. Example: an ALTER on an existing column throws, result
        // stays -1 and nbEchecs goes from 3 to 4, so migrateTables keeps the old version.
        if (result < 0) nbEchecs++;
        return result;
    }

    /*
     * Méthode de developpement : remplace chaque "?" de la requête par la valeur du paramètre.
     */
    private static String buildQueryWithParameters(String sql, QueryParameters query) throws SQLException {

        // Values are inserted as raw toString text without quotes, and null becomes the word null.
        // The output is meant for reading, not for running.
        String temp = sql;

        // With no parameters, the SQL comes back unchanged.
        if (query == null || query.getCount() <= 0) {

            return temp;
        }

        for (int i = 0; i < query.getCount(); i++) {

            String value = "";

            if (query.getParameter(i) == null) {

                value = "null";

            } else {

                value = query.getParameter(i).toString();

            }

            // Each pass replaces the leftmost remaining question mark, so values fill placeholders
            // left to right.
            temp = temp.replaceFirst("\\?", value);
        }

        return temp;

    }

    /**
     * Must be called before the first getInstance. A later change affects new connections only,
     * not the file already created.
     */
    public static void setUri(String uri) {
        SQLiteHandler.uri = uri;

    }

    private void convert(String table, String option) throws SQLException {

        Connection conn = open();
        // Auto-commit is turned off so that the whole batch commits or rolls back as one
        // transaction.
        conn.setAutoCommit(false);
        try {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {

                ResultSetMetaData meta = rs.getMetaData();
                int colCount = meta.getColumnCount();

                // Table and target names are joined into the SQL text, so they must be valid
                // identifiers. Each source row becomes one property/value insert per column.
                // Example: 2 rows of 3 columns give 6 inserts.
                String insertSql = "INSERT INTO " + option
                        + " (" + "property, value" + ") VALUES (?, ?)";

                try (PreparedStatement ps = conn.prepareStatement(insertSql)) {

                    while (rs.next()) {
                        for (int i = 1; i <= colCount; i++) {
                            // The property is the column name and the value is that column's text
                            // in the current row.
                            String property = meta.getColumnName(i);
                            String value = rs.getString(i);
                            if (rs.wasNull()) value = null;

                            ps.setString(1, property);
                            ps.setString(2, value);
                            ps.addBatch();
                        }
                    }

                    ps.executeBatch();
                }
            }

            conn.commit();

        } catch (SQLException e) {
            // The partial batch is discarded before the exception is rethrown to the caller.
            conn.rollback();
            throw e;
        } finally {
            // Restores auto-commit in every case, so the connection is back to its default mode
            // afterwards.
            conn.setAutoCommit(true);
        }
    }
}
