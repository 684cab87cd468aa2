#!/bin/sh
# Installs (when missing) and starts the local services that the tests and programs use:
# MariaDB on localhost:3306 with the database `demo` and the JDBC user demo/demo, and Redis on
# localhost:6379, and the incr_cursor table of `incr` in `demo`. Safe to run again.
set -e
cd "$(dirname "$0")/.."
SUDO=
[ "$(id -u)" = 0 ] || SUDO=sudo

if [ ! -x /usr/sbin/mariadbd ] || [ ! -x /usr/bin/redis-server ]; then
    $SUDO apt-get update
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi

mysqladmin ping >/dev/null 2>&1 || $SUDO service mariadb start
redis-cli ping >/dev/null 2>&1 || $SUDO service redis-server start

$SUDO mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS demo DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'demo'@'localhost' IDENTIFIED BY 'demo';
CREATE USER IF NOT EXISTS 'demo'@'%' IDENTIFIED BY 'demo';
GRANT ALL PRIVILEGES ON demo.* TO 'demo'@'localhost';
GRANT ALL PRIVILEGES ON demo.* TO 'demo'@'%';
SQL

# the incremental-sync cursor table of `incr`
$SUDO mysql demo < incr/src/main/resources/incr_cursor.sql
