/*
 * Builds the kiosk setup from a schema with the migration's lines filtered out, then runs main to
 * show three things. It loads the active config, moves the base from version 0 to 1, and checks
 * only active equipment.
 */
package fr.seltetix.watchdogkiosque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.seltetix.watchdogkiosque.handler.SQLiteHandler;
import fr.seltetix.watchdogkiosque.utils.Config;

import org.junit.jupiter.api.Test;

/**
 * Démarrage du programme sur une base en version 0 (sans les colonnes et les mails ajoutés par la migration).
 */
public class WatchdogKiosqueMainTest {

	@Test
	public void startLoadsTheActiveConfigAndMigratesAVersion0Database() throws Exception {
		// Drops lines naming the columns and mail contents that the migration adds, plus the
		// schema_version insert.
		KiosqueStandIns kiosque = new KiosqueStandIns(line -> !line.matches(
				".*(pingTest|cmdKillSynchroRtls|plageIPns20|delayBetweenKillSynchro|equipment\\.(resolu|reboot\\.encours|relaunch|refresh)|INTO schema_version).*"));
		kiosque.sql("INSERT INTO Equipement(id, idConfig, active, name) VALUES(2, 1, 0, 'KIOSQUE-INACTIF')");
		kiosque.borne(6, System.currentTimeMillis());

		// Without arguments, nothing is checked and the version stays at 0.
		WatchdogKiosqueMain.main(new String[0]);
		assertNull(kiosque.query("SELECT id FROM stateKiosque"));
		assertEquals("0", kiosque.query("SELECT version FROM schema_version"));

		// Une instruction de la migration échoue : la version reste à 0, la migration sera rejouée
		kiosque.sql("ALTER TABLE mailContent RENAME TO mailContentAncien");
		SQLiteHandler.getInstance().migrateTables();
		assertEquals("0", kiosque.query("SELECT version FROM schema_version"));
		kiosque.sql("ALTER TABLE mailContentAncien RENAME TO mailContent");

		// Given the database path, main migrates, loads config 1 and checks equipment 1.
		WatchdogKiosqueMain.main(new String[] { kiosque.db });
		assertEquals("1", Config.getInstance().getId());
		assertEquals("watchdog@localhost", Config.getInstance().getMailFrom());
		// The inactive equipment 2 is not counted.
		assertEquals(1, Config.getInstance().getEquipmentsCount());
		assertEquals("KIOSQUE-TEST", Config.getInstance().getNameEquipment(1));

		assertEquals("1", kiosque.query("SELECT version FROM schema_version"));
		assertNotNull(kiosque.query("SELECT pingTest || cmdKillSynchroRtls || plageIPns20 || delayBetweenKillSynchro FROM Equipement WHERE id=1"));
		// The migration sets errorCodeForKill to 576.
		assertEquals("576", kiosque.query("SELECT errorCodeForKill FROM Equipement WHERE id=1"));
		assertEquals("1", kiosque.query("SELECT COUNT(*) FROM mailContent WHERE details='mail.content.equipment.relaunch.synchro'"));

		// L'équipement actif a été vérifié
		assertEquals("0", kiosque.query("SELECT lastErrorCode FROM stateKiosque WHERE idEquipement='1'"));
		assertEquals(1, kiosque.frames.size());
	}
}
