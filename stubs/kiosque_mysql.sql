-- Stand-in : base MySQL du kiosque (un appareil), chargée dans MariaDB pour un essai local
CREATE DATABASE IF NOT EXISTS borne;
USE borne;
CREATE TABLE IF NOT EXISTS borne (instance INT PRIMARY KEY, network_quality INT NOT NULL DEFAULT 0, network_quality_dt BIGINT NOT NULL DEFAULT 0);
-- 6 : réseau principal (4) et réseau secondaire (2) en service
REPLACE INTO borne VALUES (1, 6, CAST(UNIX_TIMESTAMP(NOW(3)) * 1000 AS UNSIGNED));
CREATE TABLE IF NOT EXISTS configuration (property VARCHAR(64) PRIMARY KEY, value VARCHAR(255));
REPLACE INTO configuration VALUES ('sync.date.ref', CAST(UNIX_TIMESTAMP(NOW(3)) * 1000 AS UNSIGNED));
CREATE USER IF NOT EXISTS 'kiosque'@'127.0.0.1' IDENTIFIED BY 'kiosque-local';
CREATE USER IF NOT EXISTS 'kiosque'@'localhost' IDENTIFIED BY 'kiosque-local';
GRANT SELECT ON borne.* TO 'kiosque'@'127.0.0.1';
GRANT SELECT ON borne.* TO 'kiosque'@'localhost';
FLUSH PRIVILEGES;
