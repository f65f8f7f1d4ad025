#!/usr/bin/env bash
# Crea las bases de datos y el usuario que usan los programas (ver README).
set -e
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS felixiva CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'web'@'localhost' IDENTIFIED BY '<PASSWORD>';
CREATE USER IF NOT EXISTS 'web'@'127.0.0.1' IDENTIFIED BY '<PASSWORD>';
GRANT ALL PRIVILEGES ON felixiva.* TO 'web'@'localhost';
GRANT ALL PRIVILEGES ON felixiva.* TO 'web'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
