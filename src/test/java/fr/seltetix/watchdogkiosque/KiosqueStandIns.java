package fr.seltetix.watchdogkiosque;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import fr.seltetix.watchdogkiosque.handler.SQLiteHandler;
import fr.seltetix.watchdogkiosque.utils.Config;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * Le kiosque (page web, SSH, MySQL en H2, lecteurs de badge), le serveur de mail et le connecteur
 * temps réel sur 127.0.0.1 dans la JVM, et la base SQLite du watchdog faite du schéma livré.
 */
public class KiosqueStandIns {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory base alive after its last connection closes, so
	 * the checker's own connections see these tables; NON_KEYWORDS=VALUE allows a column named
	 * value.
	 */
	public static final String H2_URL = "jdbc:h2:mem:borne;MODE=MySQL;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

	public final Path dir;
	public final String db;
	public final GreenMail smtp;
	public final SshServer ssh;
	public final HttpServer http;
	public final Connection borne;
	/**
	 * Server threads write these lists and page, and the test thread reads them, hence
	 * CopyOnWriteArrayList and volatile.
	 */
	public final List<String> commands = new CopyOnWriteArrayList<>();
	public final List<String> frames = new CopyOnWriteArrayList<>();
	/**
	 * A null page makes / answer 503 with 'indisponible'.
	 */
	public volatile String page;

	/** Démarre les stand-ins ; le schéma est filtré par schemaFilter (lignes gardées). */
	public KiosqueStandIns(Predicate<String> schemaFilter) throws Exception {
		dir = Files.createTempDirectory("watchdog");
		db = dir.resolve("watchdog.db").toString();

		// dynamicPort() picks a free port, and authentication is off to match auth='false'.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();

		ssh = SshServer.setUpDefaultServer();
		ssh.setHost("127.0.0.1");
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
		// Only kiosque/secret is accepted, matching the sshLogin and sshMdp set by healthy().
		ssh.setPasswordAuthenticator((user, password, session) -> "kiosque".equals(user) && "secret".equals(password));
		ssh.setCommandFactory((channel, command) -> {
			// Each command is recorded before /bin/sh runs it, so 'echo 111' returns 111 as its
			// output.
			commands.add(command);
			return new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel);
		});
		ssh.start();

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// page is read once so the status and body agree even if it changes mid-request.
			String body = page;
			byte[] bytes = (body == null ? "indisponible" : body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 503 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.createContext("/connector/potelet/", exchange -> {
			frames.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();

		borne = DriverManager.getConnection(H2_URL, "sa", "");
		// Each table has one row, and borne() updates these rows.
		borne.createStatement().execute("CREATE TABLE borne (instance INT, network_quality INT, network_quality_dt BIGINT)");
		borne.createStatement().execute("CREATE TABLE configuration (property VARCHAR(64), value VARCHAR(255))");
		borne.createStatement().execute("INSERT INTO borne VALUES (1, 6, 0)");
		borne.createStatement().execute("INSERT INTO configuration VALUES ('sync.date.ref', '0')");

		Files.createDirectories(dir.resolve("rfid"));
		// The path is relative to the working directory, and the filter drops lines before the
		// statements are rebuilt.
		String schema = Files.readAllLines(Paths.get("db/watchdog.sql")).stream().filter(schemaFilter).collect(Collectors.joining("\n"));
		// Statements end with ';' followed by whitespace up to a newline; pieces holding only '--'
		// comment lines are skipped.
		for (String statement : schema.split(";\\s*\n")) {
			if (!statement.replaceAll("(?m)^--.*$", "").isBlank()) {
				sql(statement);
			}
		}
		// Single retries, short frequencies and short timeouts keep a check fast; the reboot and
		// kill commands only echo, so they are simply recorded.
		sql("UPDATE config SET retryPing='1', frequencyPing='100', retryCheckWs='1', frequencyCheckWs='100', frequencyMail='100',"
				+ " sshTimeOut='5000', httpTimeOut='3000', cmdReboot='echo reboot', cmdKill='echo kill %PID%'");
		sql("UPDATE mailConfig SET url='127.0.0.1', port='" + smtp.getSmtp().getPort() + "', auth='false', tls='0',"
				+ " \"from\"='watchdog@localhost', exp='watchdog@localhost', \"to\"='alertes@localhost', cc=''");
		sql("INSERT INTO Equipement(id, idConfig, active, name, ip, ntwCheckBorneMySqlUrl, ntwCheckBorneMySqlLogin, ntwCheckBorneMySqlPwd,"
				+ " configurationTableMysql, synchroDelay, connectorIp, connectorPort) VALUES(1, 1, 1, 'KIOSQUE-TEST', '127.0.0.1', '"
				+ H2_URL + "', 'sa', '', 'configuration', 3600000, '127.0.0.1', " + http.getAddress().getPort() + ")");
		// Points the handler at this database before any test uses it.
		SQLiteHandler.setUri(db);
		SQLiteHandler.getInstance();
	}

	/** Remet un kiosque sain : page attendue, processus et fenêtre active, lecteurs, synchro récente, réseaux. */
	public void healthy() throws Exception {
		// Equal sshCmdCheck and sshCmdPid outputs, both reader files at 1, a sync date of now and
		// quality 6 make a check return 0; with the reboot and kill codes at -1, no reboot or kill
		// fires.
		sql("UPDATE Equipement SET ip='127.0.0.1', timeOut='1000', urlWebPage='http://127.0.0.1:" + http.getAddress().getPort() + "/',"
				+ " containPage='Identification', containPageUnavailable='Potelet indisponible', sshLogin='kiosque', sshMdp='secret',"
				+ " sshPort='" + ssh.getPort() + "', sshCmdCheck='echo 111', sshCmdPid='echo 111', cmdCheckProgSynchro='echo 333',"
				+ " nbLecteurBadge=2, pathCheckRFIDReader='" + dir.resolve("rfid") + "', ntwCheckBorneMySqlUrl='" + H2_URL + "', retryCheck='300000', errorCodeForReboot='-1',"
				+ " errorCodeForKill='-1', delayBetweenReboot=3600000, delayBetweenKillSynchro=3600000,"
				+ " fileStateAfterReboot='" + dir.resolve("afterreboot.dat") + "', pingTest='127.0.0.1', phoneIdBorne='BORNE-1' WHERE id=1");
		sql("UPDATE mailConfig SET port='" + smtp.getSmtp().getPort() + "'");
		// Emptying stateKiosque clears the last error and lastCheck, so the next check neither
		// skips the kiosk nor sees a prior error.
		sql("DELETE FROM stateKiosque");
		sql("DELETE FROM mail");
		Files.writeString(dir.resolve("rfid/lecteur1.dat"), "1");
		Files.writeString(dir.resolve("rfid/lecteur2.dat"), "1");
		Files.writeString(dir.resolve("afterreboot.dat"), "1");
		borne(6, System.currentTimeMillis());
		page = "<html><body>Identification</body></html>";
		commands.clear();
		frames.clear();
		smtp.purgeEmailFromAllMailboxes();
	}

	public void borne(int networkQuality, long syncDate) throws Exception {
		// There is no WHERE, so the single row of each table changes; syncDate is in milliseconds.
		borne.createStatement().execute("UPDATE borne SET network_quality=" + networkQuality);
		borne.createStatement().execute("UPDATE configuration SET value='" + syncDate + "'");
	}

	/** Recharge la configuration active comme au démarrage, vérifie l'équipement 1 et retourne son code erreur enregistré. */
	public int check() throws Exception {
		// Set again because a test may have pointed the handler at another base.
		SQLiteHandler.setUri(db);
		SQLiteHandler.getInstance().getConfigActive();
		new WatchdogKiosqueMain.Task(Config.getInstance(), 1).run();
		// query returns null when there is no row, and parseInt then throws NumberFormatException.
		return Integer.parseInt(query("SELECT lastErrorCode FROM stateKiosque WHERE idEquipement='1'"));
	}

	public void sql(String sql) throws Exception {
		// Each call opens a fresh connection, which try-with-resources closes.
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = conn.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	public String query(String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery(sql);
			// Returns the first column of the first row, or null if there is none.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Sujets et textes (HTML décodé) des mails reçus. */
	public List<String> mails() throws Exception {
		List<String> result = new ArrayList<>();
		for (MimeMessage message : smtp.getReceivedMessages()) {
			// The content must be multipart; the first part's text follows the subject on a new
			// line.
			MimeMultipart multipart = (MimeMultipart) message.getContent();
			result.add(message.getSubject() + "\n" + multipart.getBodyPart(0).getContent());
		}
		return result;
	}

	public static int closedPort() throws Exception {
		// Port 0 takes a free port, and once the socket closes nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
