/*
 * Holds the active watchdog configuration as one shared instance. setFromSQL copies a database row
 * into static fields, then loads the linked mail settings and the map of equipment for that
 * configuration id, and the getters read those fields back. Almost every getter swaps a null value
 * for a built-in default, and numeric getters parse the stored text, some catching parse errors
 * and returning the default. Per-equipment getters look up the map by integer key, so the key must
 * exist. A few values come from the inherited Properties entries instead of the database, and
 * getHtmlTemplate reads a mail template file from disk.
 */
package fr.seltetix.watchdogkiosque.utils;

import fr.seltetix.watchdogkiosque.handler.SQLiteHandler;
import fr.seltetix.watchdogkiosque.obj.Equipement;
import fr.seltetix.watchdogkiosque.obj.MailConfig;
import fr.seltetix.watchdogkiosque.obj.MailContent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;

public class Config extends Properties {

    private static final long serialVersionUID = 6356508299799546498L;

    public static final String TABLE_NAME="Config";
    public static final String COLUMN_ID="id";
    public static final String COLUMN_IDMAILCONFIG="idMailConfig";
    public static final String COLUMN_SSHTIMEOUT="sshTimeOut";
    public static final String COLUMN_HTTPTIMEOUT="httpTimeOut";
    public static final String COLUMN_NBTHREAD="nbThread";
    public static final String COLUMN_RETRYPING="retryPing";
    public static final String COLUMN_RETRYWS="retryCheckWs";
    public static final String COLUMN_ACTIF="actif";
    public static final String COLUMN_CHECKINTERNET="checkInternet";
    public static final String COLUMN_CHECKSTORMSHIELD="checkStormShield";
    public static final String COLUMN_FREQUENCYPING="frequencyPing";
    public static final String COLUMN_FREQUENCYCHECKWS="frequencyCheckWs";
    public static final String COLUMN_FREQUENCYMAIL="frequencyMail";
    public static final String COLUMN_TIMEZONE="timeZone";
    public static final String COLUMN_CMDREBOOT="cmdReboot";
    public static final String COLUMN_CMDKILL="cmdKill";
    public static final String COLUMN_LOGGER="loggerFile";



    /**
     * All settings are static, so every caller of getInstance sees the values from the latest
     * setFromSQL call; before that call they are null and the getters return their defaults.
     */
    private static Config instance=null;
    private static String id;
    private static String idMailConfig;
    private static String sshTimeout;
    private static String httpTimeout;
    private static String nbThread;
    private static String retryPing;
    private static String retryCheckWs;
    private static String loggerFile;
    private static String actif;
    private static String checkInternet;
    private static String checkStormShield;
    private static String frequencyPing;
    private static String frequencyCheckWs;
    private static String frequencyMail;
    private static String timeZone;
    private static String cmdReboot;
    private static String cmdKill;
    private static MailConfig mailConfig;
    private static Map<Integer, Equipement> equipements;

    private Config(){
    }
    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static Config getInstance(){
        if(instance ==null){
            instance =new Config();
        }
        return instance;
    }

    /**
     * Delegates to the SQLite handler's active-config query; the fields themselves change only
     * through setFromSQL.
     */
    public void loadFromSQl() {

        SQLiteHandler sqLiteHandler = SQLiteHandler.getInstance();

        sqLiteHandler.getConfigActive();

    }

    /**
     * Reads the row the ResultSet currently points at, so the caller must have positioned it (for
     * example with next()) beforehand. Every column is read as text, whatever its SQL type.
     */
    public void setFromSQL(ResultSet rs) throws SQLException {
        id=rs.getString(COLUMN_ID);
        idMailConfig = rs.getString(COLUMN_IDMAILCONFIG);
        sshTimeout = rs.getString(COLUMN_SSHTIMEOUT);
        httpTimeout = rs.getString(COLUMN_HTTPTIMEOUT);
        nbThread = rs.getString(COLUMN_NBTHREAD);
        retryPing = rs.getString(COLUMN_RETRYPING);
        retryCheckWs = rs.getString(COLUMN_RETRYWS);
        checkInternet = rs.getString(COLUMN_CHECKINTERNET);
        checkStormShield = rs.getString(COLUMN_CHECKSTORMSHIELD);
        frequencyPing = rs.getString(COLUMN_FREQUENCYPING);
        frequencyCheckWs = rs.getString(COLUMN_FREQUENCYCHECKWS);
        frequencyMail = rs.getString(COLUMN_FREQUENCYMAIL);
        timeZone = rs.getString(COLUMN_TIMEZONE);
        cmdReboot = rs.getString(COLUMN_CMDREBOOT);
        cmdKill = rs.getString(COLUMN_CMDKILL);
        loggerFile = rs.getString(COLUMN_LOGGER);


        // These lookups come after the column reads because they use the id and idMailConfig just
        // read from this row.
        mailConfig = SQLiteHandler.getInstance().getMailConfigById(idMailConfig);

        equipements = SQLiteHandler.getInstance().getEquipementByConfigId(id);
    }

    /**
     * Looks up the template by the current config id and a details key; with no row loaded, the id
     * passed is null.
     */
    public MailContent getMailContent(String details){
        return SQLiteHandler.getInstance().getMailContentByIdConfigAndDetails(id,details);
    }

    /**
     * Parses the stored text: a null value gives 5, while non-numeric text throws
     * NumberFormatException.
     */
    public int getNbExecThread(){
        return Integer.parseInt(Optional.ofNullable(nbThread).orElse("5"));
    }

    public String getLoggerFile(){
        return Optional.ofNullable(loggerFile).orElse("log4j.properties");
    }

    public String getTimeZone(){
        return Optional.ofNullable(timeZone).orElse("Europe/Paris");
    }

    /**
     * Each mail getter dereferences mailConfig, so setFromSQL must have run first or these calls
     * throw NullPointerException; only a null field inside the mail config falls back to the
     * default.
     */
    public String getMailTo(){
        return Optional.ofNullable(mailConfig.getTo()).orElse("alerts@company.example");
    }

    public String getMailCc(){
        return Optional.ofNullable(mailConfig.getCc()).orElse("");
    }

    public String getMailCci(){
        return Optional.ofNullable(mailConfig.getCci()).orElse("");
    }

    public String getMailPort(){
        return Optional.ofNullable(mailConfig.getPort()).orElse("587");
    }

    public String getMailProtocol(){
        return Optional.ofNullable(mailConfig.getProtocol()).orElse("smtp");
    }

    public String getMailAuth(){
        return Optional.ofNullable(mailConfig.getAuth()).orElse("true");
    }

    public String getMailFrom(){
        return Optional.ofNullable(mailConfig.getFrom()).orElse("support@company.example");
    }

    public String getMailUrl(){
        return Optional.ofNullable(mailConfig.getUrl()).orElse("mail.company.example");
    }

    public String getMailExp(){
        return Optional.ofNullable(mailConfig.getExp()).orElse("support@company.example");
    }

    public String getMailPass(){
        return Optional.ofNullable(mailConfig.getPass()).orElse("CHANGE_ME");
    }

    public String getMailTls(){
        return Optional.ofNullable(mailConfig.getTls()).orElse("1");
    }

    /**
     * Replaces the date placeholders first via updateMailDate, then the kiosk name, in both body
     * and subject; the object returned is the one passed in.
     */
    public MailContent updateChangeContent(String kiosqueName, long currentDate, MailContent mc){
        mc=updateMailDate(currentDate, mc);
        mc.contentReplace("%KIOSQUE_NAME%",kiosqueName);
        mc.subjectReplace("%KIOSQUE_NAME%",kiosqueName);

        return mc;
    }

    /**
     * Formats the timestamp once with the shared display format, so body and subject carry the
     * same text.
     */
    public MailContent updateMailDate(long currentDate, MailContent mc){
        String currentDateStr= Utils.sdfDisplay.format(currentDate);
        mc.contentReplace("%DATE%",currentDateStr);
        mc.subjectReplace("%DATE%",currentDateStr);
        return mc;
    }

    /**
     * If the map was never loaded, size() throws on null and the count falls back to 1.
     */
    public int getEquipmentsCount(){
        try {
            return equipements.size();
        }catch(Exception ex){
            return 1;
        }
    }
    /**
     * The equipment getters use i as a map key, not a position: get(i) returns null for an absent
     * key and the following call throws NullPointerException. Null fields within an equipment
     * become empty strings, 0 or 0L.
     */
    public String getNameEquipment(int i) { return Optional.ofNullable(equipements.get(i).getName()).orElse("");}

    public String getIpEquipment(int i){
        return Optional.ofNullable(equipements.get(i).getIp()).orElse("");
    }
    public String getIdEquipment(int i) { return Optional.ofNullable(equipements.get(i).getId()).orElse("");}
    public String getConnecteurIp(int i){return Optional.ofNullable(equipements.get(i).getConnectorIp()).orElse("");}
    public int getConnecteurPort(int i){return Optional.ofNullable(equipements.get(i).getConnectorPort()).orElse(0);}

    public String getId(){return Optional.ofNullable(id).orElse("");}

    public String getUrlWebappEquipment(int i) { return Optional.ofNullable(equipements.get(i).getUrlWebPage()).orElse("") ;}

    /**
     * Both a null value and a parse failure give 5000. For example, stored text "abc" throws
     * inside parseInt and the catch returns 5000; a missing key is caught the same way.
     */
    public int getTimeoutPingEquipment(int i) {
        try {
            return Integer.parseInt(Optional.ofNullable(equipements.get(i).getTimeOut()).orElse("5000"));
        }catch(Exception ex){
            return 5000;
        }
    }

    public String getSSHLoginEquipment(int i) { return Optional.ofNullable(equipements.get(i).getSshLogin()).orElse("");}
    /**
     * Same pattern as the ping timeout, with 22 as the fallback for null text, bad text or a
     * missing key.
     */
    public int getSSHPortEquipment(int i) {
        try {
            return Integer.parseInt(Optional.ofNullable(equipements.get(i).getSshPort()).orElse("22"));
        }catch(Exception ex){
            return 22;
        }
    }
    public String getSSHMdpEquipment(int i) { return Optional.ofNullable(equipements.get(i).getSshMdp()).orElse("");}
    public String getSSHCmdCheckProcessEquipment(int i) { return Optional.ofNullable(equipements.get(i).getSshCmdCheck()).orElse("");}
    public String getCmdCheckProgSynchro(int i) { return Optional.ofNullable(equipements.get(i).getCmdCheckProgSynchro()).orElse("");}
    public String getSSHCmdCheckPidActiveWindow(int i) { return Optional.ofNullable(equipements.get(i).getSshCmdPid()).orElse("");}
    /**
     * Unlike the guarded getters, this one has no catch, so non-numeric text throws
     * NumberFormatException; null gives 300000.
     */
    public int getEquipementRetryCheck(int i) { return Integer.parseInt(Optional.ofNullable(equipements.get(i).getRetryCheck()).orElse("300000"));}

    public int getNbLecteurBadge(int i) { return Optional.ofNullable(equipements.get(i).getNbLecteurBadge()).orElse(0);}
    public long getDelayBetweenReboot(int i) { return Optional.ofNullable(equipements.get(i).getDelayBetweenReboot()).orElse(0L);}
    public long getDelayBetweenKillSynchro(int i) { return Optional.ofNullable(equipements.get(i).getDelayBetweenKillSynchro()).orElse(0L);}
    public String getPathCheckRFIDReader(int i) { return Optional.ofNullable(equipements.get(i).getPathCheckRFIDReader()).orElse("");}


    /**
     * Returns true only when login, password and IP are all non-empty; a null value has already
     * become "" in the getters and so fails the check.
     */
    public boolean checkParamSsh(int i){
        if(getSSHLoginEquipment(i).isEmpty() || getSSHMdpEquipment(i).isEmpty() || getIpEquipment(i).isEmpty()){
            return false;
        }
        return true;
    }

    public String getDataContainPageForCheck(int i) {
        return Optional.ofNullable(equipements.get(i).getContainPage()).orElse("");
    }

    public String getDataContainUnavailablePageForCheck(int i) {
        return Optional.ofNullable(equipements.get(i).getContainPageUnavailable()).orElse("");
    }

    public String getFileStateAfterReboot(int i) { return Optional.ofNullable(equipements.get(i).getFileStateAfterReboot()).orElse("");}

    /**
     * A null code gives -1; any text that isn't an integer throws NumberFormatException.
     */
    public int getErrorCodeForReboot(int i) {
        return Integer.parseInt(Optional.ofNullable(equipements.get(i).getErrorCodeForReboot()).orElse("-1"));
    }

    public int getErrorCodeForKill(int i) {
        return Integer.parseInt(Optional.ofNullable(equipements.get(i).getErrorCodeForKill()).orElse("-1"));
    }

    /**
     * Null text or text that parseInt rejects gives 10000.
     */
    public int getSSHTimeout(){
        try {
            return Integer.parseInt(Optional.ofNullable(sshTimeout).orElse("10000"));
        }catch(Exception e){
            return 10000;
        }
    }

    public int getHTTPTimeout(){
        try {
            return Integer.parseInt(Optional.ofNullable(httpTimeout).orElse("10000"));
        }catch(Exception e){
            return 10000;
        }
    }

    public String getUrlForCheckInternet() {
        return Optional.ofNullable(checkInternet).orElse("");
    }

    public String getUrlForCheckStormshield() {
        return Optional.ofNullable(checkStormShield).orElse("");

    }

    /**
     * This and the next four retry and frequency getters parse without a catch: null gives the
     * listed default, and non-numeric text throws NumberFormatException.
     */
    public int getRetryPing() {
        return Integer.parseInt(Optional.ofNullable(retryPing).orElse("5"));
    }

    public int getFrequencyPing() {
        return Integer.parseInt(Optional.ofNullable(frequencyPing).orElse("1000"));
    }

    public int getRetryCheckWebService() {
        return Integer.parseInt(Optional.ofNullable(retryCheckWs).orElse("3"));
    }

    public int getFrequencyCheckWebService() {
        return Integer.parseInt(Optional.ofNullable(frequencyCheckWs).orElse("1000"));
    }

    public int getFrequencySendMail() {
        return Integer.parseInt(Optional.ofNullable(frequencyMail).orElse("3000"));
    }

    /**
     * Reads the whole file as UTF-8 text, and a null path uses the default template path. A
     * missing file, or an empty one (next() finds no token and throws NoSuchElementException),
     * prints the stack trace and returns null, so callers must handle null.
     */
    public String getHtmlTemplate(String path) {
        String templatePath = Optional.ofNullable(path).orElse("war/template_email/mail.html");

        try(InputStream inputStream = new FileInputStream(templatePath))
        {
            try(Scanner sc=new Scanner(inputStream, StandardCharsets.UTF_8.name())){
                // "\\A" reads the whole stream as a single token
                return sc.useDelimiter("\\A").next();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    public String getCmdReboot() {
        return Optional.ofNullable(cmdReboot).orElse("ls") ;
    }

    public String getCmdKill() {
        return Optional.ofNullable(cmdKill).orElse("kill %PID%");
    }

    /**
     * Reads from the inherited Properties table rather than the database fields; with no entry,
     * the default splits into three times: "12:00", "16:00" and "22:00".
     */
    public String[] getAlertsProg() {
        try {
            String str = getProperty("alert.prog", "12:00;16:00;22:00");
            return str.split(";");
        } catch (Exception e) {
            return new String[0];
        }

    }

    /**
     * Also read from Properties; both a missing entry and text that Long.parseLong rejects give
     * 300000.
     */
    public long getSendTrameSleeping() {
        try {
            return Long.parseLong(getProperty("rtls.send.trame.sleeping.duration", "300000"));
        } catch (Exception e) {
            return 300000;
        }
    }

    /**
     * Returns null both when the key is absent and when the map was never loaded, since the
     * NullPointerException from the null map is caught.
     */
    public Equipement getEquipement(int i) {
        try {
            return equipements.get(i);
        } catch (Exception e) {
            return null;
        }
    }
}
