#!/bin/bash
# Runs the tests: installs MariaDB and Xvfb when missing, starts MariaDB on 127.0.0.1:3306 when
# none answers there, makes a test user, and runs the Maven build with its tests under Xvfb.
set -e
cd "$(dirname "$0")"

export MYSQL_TEST_SERVER=127.0.0.1:3306 MYSQL_TEST_USER=converter MYSQL_TEST_PASSWORD=converter-test

if ! command -v mariadbd >/dev/null || ! command -v xvfb-run >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server xvfb xauth
fi

if ! mariadb-admin -h127.0.0.1 -P3306 ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
    for i in $(seq 60); do
        mariadb-admin -h127.0.0.1 -P3306 ping >/dev/null 2>&1 && break
        sleep 1
    done
fi

mariadb -uroot <<EOF
CREATE USER IF NOT EXISTS '$MYSQL_TEST_USER'@'localhost' IDENTIFIED BY '$MYSQL_TEST_PASSWORD';
CREATE USER IF NOT EXISTS '$MYSQL_TEST_USER'@'127.0.0.1' IDENTIFIED BY '$MYSQL_TEST_PASSWORD';
GRANT ALL ON *.* TO '$MYSQL_TEST_USER'@'localhost';
GRANT ALL ON *.* TO '$MYSQL_TEST_USER'@'127.0.0.1';
EOF

xvfb-run -a mvn -B package "$@"
