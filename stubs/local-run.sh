#!/usr/bin/env bash
# Essai local : démarre sur 127.0.0.1 les stand-ins des hôtes du watchdog et prépare watchdog.db.
# POUR UNE MACHINE JETABLE SEULEMENT : installe des paquets Debian, crée l'utilisateur "kiosque",
# démarre un serveur SSH (port 2222), MariaDB (3306), un puits SMTP (2525), la page du kiosque (8080)
# et le connecteur temps réel (8095). Peut être relancé : les stand-ins déjà lancés sont arrêtés d'abord.
set -e
cd "$(dirname "$0")/.."
RUN=/tmp/watchdog-local
mkdir -p "$RUN/rfid"

# Paquets manquants
need=""
for p in openssh-server:sshd mariadb-server:mariadbd sqlite3:sqlite3 iputils-ping:ping procps:pgrep; do
	command -v "${p#*:}" >/dev/null 2>&1 || [ -x "/usr/sbin/${p#*:}" ] || need="$need ${p%%:*}"
done
if [ -n "$need" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y $need
fi

# Arrêt des stand-ins d'un lancement précédent
for f in "$RUN"/*.pid; do
	[ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null || true
	rm -f "$f"
done
sleep 1

start() { # nom commande...
	local name=$1; shift
	setsid "$@" >"$RUN/$name.log" 2>&1 &
	echo $! >"$RUN/$name.pid"
}

# Kiosque : utilisateur SSH, processus "kiosque" et "synchro", serveur SSH
id kiosque >/dev/null 2>&1 || useradd -m -s /bin/bash kiosque
echo 'kiosque:kiosque-local' | chpasswd
start kiosque runuser -u kiosque -- sleep 86401
start synchro runuser -u kiosque -- sleep 86402
ssh-keygen -A >/dev/null
mkdir -p /run/sshd
start sshd /usr/sbin/sshd -D -p 2222 -o ListenAddress=127.0.0.1 -o PasswordAuthentication=yes

# Kiosque : base MySQL (MariaDB)
service mariadb start >/dev/null 2>&1 || service mysql start >/dev/null 2>&1 || (setsid mysqld_safe >"$RUN/mariadb.log" 2>&1 &)
for i in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
mysql < stubs/kiosque_mysql.sql

# Kiosque : lecteurs de badge et indicateur après reboot
echo 1 >"$RUN/rfid/lecteur1.dat"
echo 1 >"$RUN/rfid/lecteur2.dat"
echo 1 >"$RUN/afterreboot.dat"

# Kiosque : page web ; serveur de mail : puits SMTP ; connecteur temps réel
start page python3 -m http.server 8080 --bind 127.0.0.1 --directory stubs/kiosque
start smtp python3 -u -m smtpd -n -c DebuggingServer 127.0.0.1:2525
start connecteur java stubs/ConnecteurTempsReel.java 8095

# Base de configuration du watchdog
rm -f watchdog.db
sqlite3 watchdog.db < db/watchdog.sql
sqlite3 watchdog.db < stubs/site.sql

[ -f target/watchdogkiosque-1.0.jar ] || mvn -B -q package -DskipTests
sleep 2
echo "Stand-ins lancés ; leurs sorties : $RUN/*.log (mails : smtp.log, trames : connecteur.log)"
echo "Démarrage :"
echo "  IFMAIN=lo GATEWAY_PRIMAIRE=127.0.0.1 IFSECOND=lo GATEWAY_SECONDAIRE=127.0.0.1 java -Dlog4j2.configurationFile=log4j.properties -jar target/watchdogkiosque-1.0.jar watchdog.db"
