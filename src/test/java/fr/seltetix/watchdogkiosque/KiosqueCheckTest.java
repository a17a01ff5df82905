/*
 * Drives WatchdogKiosqueMain.Task through KiosqueStandIns against one kiosk row. It then asserts
 * on the error code the task records, the SSH commands it issued, the frames posted to the
 * connector and the mails received. A single KiosqueStandIns is shared by every test and reset by
 * healthy() before each one, so a test that changes the table layout or the SQLite URI must undo
 * the change itself. Codes are sums of bits; across these tests 1 is a missing IP, 2 the HTTP
 * server, 64 another active window, 4096 the unavailable page, 512 an old synchro, and 1024 and
 * 2048 the main and secondary networks.
 */
package fr.seltetix.watchdogkiosque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.seltetix.watchdogkiosque.handler.CheckHandler;
import fr.seltetix.watchdogkiosque.handler.MailHandler;
import fr.seltetix.watchdogkiosque.handler.SQLiteHandler;
import fr.seltetix.watchdogkiosque.obj.ResultatCommande;
import fr.seltetix.watchdogkiosque.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Vérification d'un kiosque par WatchdogKiosqueMain.Task, contre les stand-ins de KiosqueStandIns.
 */
public class KiosqueCheckTest {

	/**
	 * Started once for the class; healthy() resets its data but never restarts its servers.
	 */
	private static KiosqueStandIns kiosque;

	@BeforeAll
	public static void start() throws Exception {
		// The filter keeps every schema line, so the base gets the current schema.
		kiosque = new KiosqueStandIns(line -> true);
	}

	@BeforeEach
	public void healthy() throws Exception {
		// Each test therefore starts with no stateKiosque row, no mail, the expected page and
		// empty command and frame lists.
		kiosque.healthy();
	}

	@Test
	public void healthyKioskIsRecordedAndItsFrameSent() throws Exception {
		SSLSocketFactory https = HttpsURLConnection.getDefaultSSLSocketFactory();
		// 0 means no bit is set: the page contains 'Identification', both readers read 1, the
		// synchro is recent and network quality 6 suits both networks.
		assertEquals(0, kiosque.check());

		// sshCmdCheck and sshCmdPid are both 'echo 111' and run one SSH command each; their equal
		// outputs mean the kiosk window is the active one.
		assertEquals(List.of("echo 111", "echo 111"), kiosque.commands);
		assertEquals(1, kiosque.frames.size());
		String[] frame = kiosque.frames.get(0).split(";");
		// Fields are split on ';': field 0 is phoneIdBorne from healthy() and field 6 is the
		// network quality 6 set by borne().
		assertEquals("BORNE-1", frame[0]);
		assertEquals("0", frame[5]);
		assertEquals("6", frame[6]);
		assertEquals("1", frame[16]);
		// healthy() writes '1' to fileStateAfterReboot, and the check overwrites it with '0'.
		assertEquals("0", Files.readString(kiosque.dir.resolve("afterreboot.dat")));
		assertTrue(kiosque.mails().isEmpty());
		// La vérification du certificat des connexions HTTPS du processus reste en place
		assertSame(https, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void eachCheckSetsItsBit() throws Exception {
		// Pas d'adresse IP : pas de ping, le reste de l'accès au kiosque n'est pas tenté
		kiosque.sql("UPDATE Equipement SET ip=''");
		// With an empty ip, only bit 1 is set and no other check adds its bit.
		assertEquals(1, kiosque.check());

		// Serveur HTTP en erreur
		kiosque.healthy();
		kiosque.page = null;
		// A null page makes the HTTP context answer 503.
		assertEquals(2, kiosque.check());

		// Mot clé absent, processus kiosque absent, un lecteur muet, synchro ancienne et son processus absent, réseau principal perdu
		kiosque.healthy();
		kiosque.page = "<html><body>Accueil</body></html>";
		kiosque.sql("UPDATE Equipement SET sshCmdCheck='false', cmdCheckProgSynchro='false'");
		Files.writeString(kiosque.dir.resolve("rfid/lecteur2.dat"), "0");
		kiosque.borne(2, System.currentTimeMillis() - 7200000);
		// 4+8+128+256+512+1024 = 1932. Quality 2 keeps the secondary network but loses the main
		// one, and a sync date two hours old exceeds the synchroDelay of 3600000 ms.
		assertEquals(4 + 8 + 128 + 256 + 512 + 1024, kiosque.check());

		// Page "potelet indisponible" et une autre fenêtre active
		kiosque.healthy();
		kiosque.page = "<html><body>Identification - Potelet indisponible</body></html>";
		// sshCmdPid now prints 222 rather than the 111 from sshCmdCheck, so the active window is
		// not the kiosk's.
		kiosque.sql("UPDATE Equipement SET sshCmdPid='echo 222'");
		assertEquals(4096 + 64, kiosque.check());

		// Base MySQL du kiosque injoignable : date de synchro et qualité des réseaux inconnues
		kiosque.healthy();
		// closedPort() gives a port nothing listens on, so the JDBC connection fails.
		kiosque.sql("UPDATE Equipement SET ntwCheckBorneMySqlUrl='jdbc:mysql://127.0.0.1:" + KiosqueStandIns.closedPort() + "/borne'");
		assertEquals(512 + 1024 + 2048, kiosque.check());
		// healthy() cleared the frames, so this single frame shows that a frame is still sent when
		// the kiosk's MySQL base cannot be reached.
		assertEquals(1, kiosque.frames.size());
	}

	@Test
	public void errorIsMailedOnceThenRecoveryAndFailedMailIsResentAtNextStart() throws Exception {
		kiosque.page = null;
		assertEquals(2, kiosque.check());
		List<String> mails = kiosque.mails();
		assertEquals(1, mails.size());
		assertTrue(mails.get(0).startsWith("[ANOMALIE][KIOSQUE-TEST]"), mails.get(0));
		assertTrue(mails.get(0).contains("<li>Serveur HTTP non fonctionnel</li>"), mails.get(0));

		// The same error on the next check adds no second anomaly mail.
		assertEquals(2, kiosque.check());
		assertEquals(1, kiosque.mails().size());

		kiosque.page = "<html><body>Identification</body></html>";
		// Recovery to 0 sends an [OK] mail.
		assertEquals(0, kiosque.check());
		assertEquals(2, kiosque.mails().size());
		assertTrue(kiosque.mails().get(1).startsWith("[OK][KIOSQUE-TEST]"));
		// Called directly, this produces the [RESOLU] mail naming the restored HTTP server.
		MailHandler.generateMailResolutionKiosque(1, 2, 0, 0);
		assertTrue(kiosque.mails().get(2).startsWith("[RESOLU][KIOSQUE-TEST] Serveur HTTP rétabli "), kiosque.mails().get(2));

		// Serveur de mail injoignable : le mail est gardé en base
		kiosque.sql("UPDATE mailConfig SET port='" + KiosqueStandIns.closedPort() + "'");
		// With lastErrorCode back at 0, resetting lastCheck keeps the check from skipping this
		// kiosk as recently checked, as the last test shows.
		kiosque.sql("UPDATE stateKiosque SET lastCheck=0");
		kiosque.page = null;
		assertEquals(2, kiosque.check());
		// Still three mails, because the new anomaly mail could not be delivered.
		assertEquals(3, kiosque.mails().size());
		assertEquals("0", kiosque.query("SELECT sended FROM mail WHERE details='mail.content.equipment'"));
		// This resolution mail also goes out only at the next start, hence the two [RESOLU] mails
		// counted below.
		MailHandler.generateMailResolutionKiosque(1, 2, 0, 0);

		// Démarrage suivant : le mail en attente est envoyé et marqué
		kiosque.sql("UPDATE mailConfig SET port='" + kiosque.smtp.getSmtp().getPort() + "'");
		// Given the database path, main sends the mails whose sended is 0 and sets it to 1.
		WatchdogKiosqueMain.main(new String[] { kiosque.db });
		assertEquals("1", kiosque.query("SELECT sended FROM mail WHERE details='mail.content.equipment'"));
		assertTrue(kiosque.mails().stream().anyMatch(m -> m.startsWith("[ANOMALIE][KIOSQUE-TEST]") && m.contains("Serveur HTTP non fonctionnel")));
		assertEquals(2, kiosque.mails().stream().filter(m -> m.startsWith("[RESOLU][KIOSQUE-TEST] Serveur HTTP rétabli ")).count());
	}

	@Test
	public void rebootIsSentOnceWithinItsDelay() throws Exception {
		kiosque.sql("UPDATE Equipement SET errorCodeForReboot='2'");
		kiosque.page = null;
		// Code 2 equals errorCodeForReboot, so cmdReboot 'echo reboot' runs over SSH and
		// lastReboot is stored.
		assertEquals(2, kiosque.check());
		assertTrue(kiosque.commands.contains("echo reboot"));
		assertTrue(Long.parseLong(kiosque.query("SELECT lastReboot FROM stateKiosque")) > 0);
		List<String> mails = kiosque.mails();
		assertTrue(mails.stream().anyMatch(m -> m.startsWith("[ANOMALIE][REDEMARRAGE][KIOSQUE-TEST]")), mails.toString());
		assertTrue(mails.stream().anyMatch(m -> m.startsWith("[KIOSQUE-TEST] Demande de redémarrage")), mails.toString());

		kiosque.commands.clear();
		// This second check falls within delayBetweenReboot of 3600000 ms, so the error stays but
		// no reboot command is sent.
		assertEquals(2, kiosque.check());
		assertFalse(kiosque.commands.contains("echo reboot"));
	}

	@Test
	public void kioskAndSynchroAreKilledTheSynchroOnceWithinItsDelay() throws Exception {
		// 576 = 512 (old synchro) + 64 (another active window), which errorCodeForKill matches
		// exactly.
		kiosque.sql("UPDATE Equipement SET errorCodeForKill='576', sshCmdPid='echo 222'");
		kiosque.borne(6, System.currentTimeMillis() - 7200000);
		assertEquals(576, kiosque.check());
		// cmdKill 'echo kill %PID%' gets 111 from the kiosk process check and 333 from the synchro
		// process check.
		assertTrue(kiosque.commands.contains("echo kill 111"));
		assertTrue(kiosque.commands.contains("echo kill 333"));
		List<String> mails = kiosque.mails();
		assertTrue(mails.stream().anyMatch(m -> m.startsWith("[KIOSQUE-TEST] Relancement du kiosque")), mails.toString());
		assertTrue(mails.stream().anyMatch(m -> m.startsWith("[KIOSQUE-TEST] Relancement du programme de synchronisation")), mails.toString());

		kiosque.commands.clear();
		// Within delayBetweenKillSynchro only the kiosk is killed again.
		assertEquals(576, kiosque.check());
		assertTrue(kiosque.commands.contains("echo kill 111"));
		assertFalse(kiosque.commands.contains("echo kill 333"));
	}

	@Test
	public void missingSecondaryInterfaceIsRepairedAndTheOutputMailed() throws Exception {
		// IFSECOND=nosuch0 (pom.xml) : interface introuvable
		kiosque.borne(4, System.currentTimeMillis());
		assertEquals(2048, kiosque.check());
		List<String> mails = kiosque.mails();
		// The output of each repair command is mailed as well.
		assertTrue(mails.stream().anyMatch(m -> m.contains("Perte du réseau secondaire") && m.contains("Interface non trouvée")), mails.toString());
		assertTrue(mails.stream().anyMatch(m -> m.startsWith("[KIOSQUE-TEST] Redémarrage de l'interface réseau secondaire") && m.contains("Résultat de la commande<br/>")), mails.toString());
		assertTrue(mails.stream().anyMatch(m -> m.startsWith("[KIOSQUE-TEST] Raffraîchissement de la configuration du réseau secondaire") && m.contains("Résultat de la commande<br/>")), mails.toString());

		// Une commande de réparation qui ne rend pas la main est arrêtée au bout de 30 secondes
		ResultatCommande resultat = Utils.executerCommande("bash", "-c", "sleep 60");
		assertEquals(-2, resultat.getCode());
	}

	@Test
	public void internetAndLinkChecksReadTheirOwnAnswer() throws Exception {
		kiosque.sql("UPDATE config SET checkInternet='http://127.0.0.1:" + kiosque.http.getAddress().getPort() + "/'");
		// Reloads the config so that the new checkInternet URL is used.
		SQLiteHandler.getInstance().getConfigActive();
		assertTrue(CheckHandler.checkInternetProg());
		kiosque.page = null;
		// A 503 from the same URL counts as no internet.
		assertFalse(CheckHandler.checkInternetProg());

		// Lien de l'interface principale (IFMAIN) lu par ethtool, et non le PID de la fenêtre active
		assertEquals(CheckHandler.isLinkDetected(1, "IFMAIN"), CheckHandler.isLinkDetected(1));
		// Two identical SSH commands show that both calls read the same interface.
		assertEquals(2, kiosque.commands.size());
		assertEquals(kiosque.commands.get(0), kiosque.commands.get(1));
	}

	@Test
	public void selectOnAMissingTableEnds() throws Exception {
		kiosque.sql("ALTER TABLE mailImage RENAME TO mailImageAncienne");
		try {
			// Each select must return within 30 s instead of hanging on a missing table.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				assertNotNull(SQLiteHandler.getInstance().getMailContentByIdConfigAndDetails("1", "mail.content.equipment"));
				// Base sans tables (chemin erroné)
				SQLiteHandler.setUri(kiosque.dir.resolve("vide.db").toString());
				// On a base without tables, the selects give empty lists and 0.
				assertTrue(SQLiteHandler.getInstance().selectMailsToSend().isEmpty());
				assertTrue(SQLiteHandler.getInstance().getEquipementByConfigId("1").isEmpty());
				assertEquals(0, SQLiteHandler.getInstance().getDateLastKillSynchro("1"));
			});
		} finally {
			// Restores the URI and the table name, because later tests share this database.
			SQLiteHandler.setUri(kiosque.db);
			kiosque.sql("ALTER TABLE mailImageAncienne RENAME TO mailImage");
		}
	}

	@Test
	public void unsetInterfaceVariableIsAnInvalidParameter() {
		// The call returns 1 when its second argument is the empty string.
		assertEquals(1, CheckHandler.checkNetworkAndPing(null, "", null, "127.0.0.1", 5, 3));
	}

	@Test
	public void recentlyCheckedKioskWithoutErrorIsSkipped() throws Exception {
		kiosque.sql("INSERT INTO stateKiosque(ip, name, lastErrorCode, lastCheck, idEquipement) VALUES('127.0.0.1', 'KIOSQUE-TEST', 0, "
				+ System.currentTimeMillis() + ", '1')");
		// lastCheck is now and lastErrorCode is 0, so the check skips this kiosk.
		String lastCheck = kiosque.query("SELECT lastCheck FROM stateKiosque");

		// check() still reads 0 from the inserted row.
		assertEquals(0, kiosque.check());
		assertEquals(lastCheck, kiosque.query("SELECT lastCheck FROM stateKiosque"));
		assertTrue(kiosque.frames.isEmpty());
		assertTrue(kiosque.commands.isEmpty());
	}

	@Test
	public void probePrintsThePageResult() throws Exception {
		// System.out is swapped to capture what main prints, and the finally block restores it
		// even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			WatchdogKiosqueTest.main(new String[] { "http://127.0.0.1:" + kiosque.http.getAddress().getPort() + "/" });
		} finally {
			System.setOut(out);
		}
		// One printed line must be exactly '3' for the page served at that URL.
		assertTrue(printed.toString().lines().anyMatch("3"::equals), printed.toString());
	}
}
