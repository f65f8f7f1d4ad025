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

# 003_statichtmltranslator: las tablas que Main -e lee antes de que nada las cargue,
# tal como las crea TableCreator (create...IfNoExit)
mysql -uroot felixiva <<'SQL'
CREATE TABLE IF NOT EXISTS corrections( id INT NOT NULL AUTO_INCREMENT, word_bad TEXT NOT NULL, word_ok TEXT NOT NULL, PRIMARY KEY (id), FULLTEXT KEY word_bad (word_bad)) ENGINE=MyISAM DEFAULT CHARSET=latin1 COLLATE=latin1_general_cs;
CREATE TABLE IF NOT EXISTS no_translations( no_translations VARCHAR(200) NOT NULL, PRIMARY KEY (no_translations)) ENGINE=MyISAM DEFAULT CHARSET=latin1 COLLATE=latin1_general_cs;
CREATE TABLE IF NOT EXISTS patterns_translations( patterns_es VARCHAR(200) NOT NULL, patterns_en VARCHAR(200) NOT NULL, PRIMARY KEY (patterns_es)) ENGINE=MyISAM DEFAULT CHARSET=latin1 COLLATE=latin1_general_cs;
CREATE TABLE IF NOT EXISTS translations( id INT NOT NULL AUTO_INCREMENT, words_es TEXT NOT NULL, words_en TEXT NULL, words_fr TEXT NULL, PRIMARY KEY (id), FULLTEXT INDEX words_es (words_es ASC), FULLTEXT INDEX words_en (words_en ASC), FULLTEXT INDEX words_fr (words_fr ASC)) ENGINE=MyISAM DEFAULT CHARSET=latin1 COLLATE=latin1_general_cs;
SQL

# stubs/jpivot (ejemplo que hace de host de 001_es): `irpf` guarda los datos de hechos del
# esquema de ejemplo; `secreto` es la base de datos del secreto (java:comp/env/jdbc/secretoDS),
# en latin1 porque con utf8mb4 la clave primaria de <estad>__Celdas es demasiado larga.
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS irpf CHARACTER SET latin1;
CREATE DATABASE IF NOT EXISTS secreto CHARACTER SET latin1;
GRANT ALL PRIVILEGES ON irpf.* TO 'web'@'localhost';
GRANT ALL PRIVILEGES ON irpf.* TO 'web'@'127.0.0.1';
GRANT ALL PRIVILEGES ON secreto.* TO 'web'@'localhost';
GRANT ALL PRIVILEGES ON secreto.* TO 'web'@'127.0.0.1';
SQL
mysql -uroot irpf < "$(dirname "$0")/../stubs/jpivot/example/irpf.sql"
