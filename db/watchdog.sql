-- Base de configuration du watchdog (schéma courant, version 1)
-- Création : sqlite3 watchdog.db < db/watchdog.sql
-- Les tables mail, event et stateKiosque sont créées par le programme.

CREATE TABLE IF NOT EXISTS "config" (
	"id"	INTEGER NOT NULL,
	"active"	INTEGER NOT NULL DEFAULT 0,
	"idMailConfig"	INTEGER NOT NULL DEFAULT 1,
	"sshTimeOut"	TEXT,
	"httpTimeOut"	TEXT,
	"nbThread"	TEXT,
	"retryPing"	TEXT,
	"retryCheckWs"	TEXT,
	"checkInternet"	TEXT,
	"checkStormShield"	TEXT,
	"frequencyPing"	TEXT,
	"frequencyCheckWs"	TEXT,
	"frequencyMail"	TEXT,
	"timeZone"	TEXT,
	"cmdReboot"	TEXT,
	"cmdKill"	TEXT,
	"loggerFile"	TEXT,
	PRIMARY KEY("id" AUTOINCREMENT));

CREATE TABLE IF NOT EXISTS "mailConfig" (
	"id"	INTEGER NOT NULL,
	"to"	TEXT,
	"cc"	TEXT,
	"cci"	TEXT,
	"from"	TEXT,
	"exp"	TEXT,
	"url"	TEXT,
	"pass"	TEXT,
	"tls"	TEXT,
	"auth"	TEXT,
	"protocol"	TEXT,
	"port"	TEXT,
	PRIMARY KEY("id" AUTOINCREMENT));

CREATE TABLE IF NOT EXISTS "Equipement" (
	"id"	INTEGER NOT NULL,
	"idConfig"	INTEGER NOT NULL DEFAULT 1,
	"active"	INTEGER NOT NULL DEFAULT 1,
	"name"	TEXT,
	"ip"	TEXT,
	"timeOut"	TEXT,
	"urlWebPage"	TEXT,
	"containPage"	TEXT,
	"containPageUnavailable"	TEXT,
	"sshLogin"	TEXT,
	"sshMdp"	TEXT,
	"sshPort"	TEXT,
	"sshCmdCheck"	TEXT,
	"sshCmdPid"	TEXT,
	"nbLecteurBadge"	INTEGER NOT NULL DEFAULT 0,
	"delayBetweenReboot"	INTEGER NOT NULL DEFAULT 0,
	"delayBetweenKillSynchro"	INTEGER NOT NULL DEFAULT 3600000,
	"retryCheck"	TEXT,
	"errorCodeForReboot"	TEXT,
	"errorCodeForKill"	TEXT,
	"pathCheckRFIDReader"	TEXT,
	"cmdCheckProgSynchro"	TEXT,
	"ntwCheckBorneMySqlDriver"	TEXT,
	"ntwCheckBorneMySqlUrl"	TEXT,
	"ntwCheckBorneMySqlLogin"	TEXT,
	"ntwCheckBorneMySqlPwd"	TEXT,
	"configurationTableMysql"	TEXT,
	"phoneIdBorne"	TEXT,
	"sendTrameSleeping"	INTEGER NOT NULL DEFAULT 0,
	"synchroDelay"	INTEGER NOT NULL DEFAULT 0,
	"pathFileDownloadTest"	TEXT,
	"connectorIp"	TEXT,
	"connectorPort"	INTEGER NOT NULL DEFAULT 0,
	"mode"	INTEGER NOT NULL DEFAULT 0,
	"fileStateAfterReboot"	TEXT,
	"pingTest"	TEXT NOT NULL DEFAULT '203.0.113.10',
	"cmdKillSynchroRtls"	TEXT NOT NULL DEFAULT 'pkill -f SiteSynchroRtls.jar',
	"plageIPns20"	TEXT NOT NULL DEFAULT '192.168.225.0',
	PRIMARY KEY("id" AUTOINCREMENT));

CREATE TABLE IF NOT EXISTS "mailTemplate" (
	"id"	INTEGER NOT NULL,
	"path"	TEXT NOT NULL DEFAULT '',
	PRIMARY KEY("id" AUTOINCREMENT));

CREATE TABLE IF NOT EXISTS "mailContent" (
	"id"	INTEGER NOT NULL,
	"idConfig"	INTEGER NOT NULL,
	"idMailTemplate"	INTEGER NOT NULL,
	"subject"	TEXT NOT NULL DEFAULT '',
	"text"	TEXT NOT NULL DEFAULT '',
	"details"	TEXT NOT NULL DEFAULT '',
	PRIMARY KEY("id" AUTOINCREMENT));

CREATE TABLE IF NOT EXISTS "mailImage" (
	"id"	INTEGER NOT NULL,
	"idMailTemplate"	INTEGER NOT NULL,
	"cid"	TEXT NOT NULL DEFAULT '',
	"path"	TEXT NOT NULL DEFAULT '',
	PRIMARY KEY("id" AUTOINCREMENT));

CREATE TABLE IF NOT EXISTS schema_version ( id INTEGER PRIMARY KEY CHECK (id = 1), version INTEGER NOT NULL);
INSERT INTO schema_version(id, version) VALUES(1, 1);

INSERT INTO config(id, active, idMailConfig, loggerFile) VALUES(1, 1, 1, 'log4j.properties');
INSERT INTO mailConfig(id, "to", "from", exp, url, pass, tls, auth, protocol, port) VALUES(1, 'alerts@company.example', 'support@company.example', 'support@company.example', 'mail.company.example', 'CHANGE_ME', '1', 'true', 'smtp', '587');
INSERT INTO mailTemplate(id, path) VALUES(1, 'war/template_email/mail.html');

INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[ANOMALIE][%KIOSQUE_NAME%] %DATE%', 'Anomalies détectées sur le kiosque %KIOSQUE_NAME% le %DATE% :<br/>%LIST_ERRORS%', 'mail.content.equipment');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[ANOMALIE][REDEMARRAGE][%KIOSQUE_NAME%] %DATE%', 'Anomalies détectées sur le kiosque %KIOSQUE_NAME% le %DATE%, redémarrage demandé :<br/>%LIST_ERRORS%', 'mail.content.equipment.reboot');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[OK][%KIOSQUE_NAME%] %DATE%', 'Le kiosque %KIOSQUE_NAME% fonctionne de nouveau le %DATE%', 'mail.content.equipment.success');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[RESOLU][%KIOSQUE_NAME%] %NOTIF% %DATE%', '%LIST_ERRORS% le %DATE%', 'mail.content.equipment.resolu');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[%KIOSQUE_NAME%] Demande de redémarrage du kiosque le %DATE%', 'Demande de redémarrage du kiosque le %DATE%', 'mail.content.equipment.reboot.encours');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[%KIOSQUE_NAME%] Relancement du kiosque %DATE%', 'Relancement du kiosque %DATE%', 'mail.content.equipment.relaunch.kiosque');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[%KIOSQUE_NAME%] Relancement du programme de synchronisation %DATE%', 'Relancement du programme de synchronisation %DATE%', 'mail.content.equipment.relaunch.synchro');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[%KIOSQUE_NAME%] Redémarrage de l''interface réseau principale %DATE%', 'Résultat de la commande<br/>%LIST_ERRORS%', 'mail.content.equipment.relaunch.inter.principale');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[%KIOSQUE_NAME%] Redémarrage de l''interface réseau secondaire %DATE%', 'Résultat de la commande<br/>%LIST_ERRORS%', 'mail.content.equipment.relaunch.inter.secondaire');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[%KIOSQUE_NAME%] Raffraîchissement de la configuration du réseau principale %DATE%', 'Résultat de la commande<br/>%LIST_ERRORS%', 'mail.content.equipment.refresh.inter.principale');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[%KIOSQUE_NAME%] Raffraîchissement de la configuration du réseau secondaire %DATE%', 'Résultat de la commande<br/>%LIST_ERRORS%', 'mail.content.equipment.refresh.inter.secondaire');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[OK] Réseau %DATE%', 'Accès réseau rétabli le %DATE%', 'mail.content.network.success');
INSERT INTO mailContent(idConfig, idMailTemplate, subject, text, details) VALUES(1, 1, '[ANOMALIE] Réseau %DATE%', 'Anomalies réseau le %DATE% :<br/>%LIST_ERRORS%', 'mail.content.prog');
