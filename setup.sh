#!/bin/bash
# Run as the server's root: creates 3a04test1 to 3a04test7 from schema.sql and the 3a04 account.
set -e
cd "$(dirname "$0")"
pw=${DB_PASSWORD:-janitor-local}
pw=${pw//\\/\\\\}
pw=${pw//\'/\\\'}
for n in 1 2 3 4 5 6 7; do
	mariadb -e "CREATE DATABASE IF NOT EXISTS \`3a04test$n\`"
	mariadb "3a04test$n" < schema.sql
done
# localhost for the socket; 127.0.0.1 too, since a server that skips name resolution matches TCP by address only.
for host in localhost 127.0.0.1; do
	mariadb -e "CREATE USER IF NOT EXISTS '3a04'@'$host'; ALTER USER '3a04'@'$host' IDENTIFIED BY '$pw'; GRANT ALL ON \`3a04test%\`.* TO '3a04'@'$host'"
done
