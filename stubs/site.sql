-- Données d'un site pour l'essai local, appliquées après db/watchdog.sql :
-- serveur de mail = puits SMTP local, un kiosque sur 127.0.0.1 (stand-ins de stubs/local-run.sh)
UPDATE config SET retryPing = '2', frequencyPing = '500', retryCheckWs = '2', frequencyCheckWs = '500', frequencyMail = '500',
	sshTimeOut = '5000', httpTimeOut = '5000', cmdReboot = 'echo reboot demandé', cmdKill = 'kill %PID%' WHERE id = 1;
UPDATE mailConfig SET url = '127.0.0.1', port = '2525', auth = 'false', tls = '0', "from" = 'watchdog@localhost', exp = 'watchdog@localhost', "to" = 'alertes@localhost' WHERE id = 1;
INSERT INTO Equipement(idConfig, active, name, ip, timeOut, urlWebPage, containPage, containPageUnavailable,
	sshLogin, sshMdp, sshPort, sshCmdCheck, sshCmdPid, cmdCheckProgSynchro, nbLecteurBadge, pathCheckRFIDReader,
	ntwCheckBorneMySqlUrl, ntwCheckBorneMySqlLogin, ntwCheckBorneMySqlPwd, configurationTableMysql, synchroDelay,
	retryCheck, errorCodeForReboot, errorCodeForKill, delayBetweenReboot, delayBetweenKillSynchro,
	connectorIp, connectorPort, fileStateAfterReboot, pingTest, phoneIdBorne)
VALUES(1, 1, 'KIOSQUE-LOCAL', '127.0.0.1', '2000', 'http://127.0.0.1:8080/', 'Identification', 'Potelet indisponible',
	'kiosque', 'kiosque-local', '2222', 'pgrep -o -x -f "sleep 86401"', 'pgrep -o -x -f "sleep 86401"', 'pgrep -o -x -f "sleep 86402"', 2, '/tmp/watchdog-local/rfid',
	'jdbc:mysql://127.0.0.1:3306/borne', 'kiosque', 'kiosque-local', 'configuration', 86400000,
	'5000', '3', '576', 3600000, 3600000,
	'127.0.0.1', 8095, '/tmp/watchdog-local/afterreboot.dat', '127.0.0.1', 'BORNE-LOCALE-1');
