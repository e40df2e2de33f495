#!/bin/sh
# Installs, configures and starts the local Firebird 3.0 server that Security talks to, and
# creates the database /data/po_test. Run as root; safe to run again.
set -e
CONF=/etc/firebird/3.0/firebird.conf
PASSWORD=masterkey

if [ ! -x /usr/sbin/fbguard ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server
fi

listening() { ss -ltn | grep -q ':3050 '; }

if ! listening; then
    # Jaybird 2.2 knows only legacy authentication and no required wire encryption.
    sed -i '/^[[:space:]]*\(AuthServer\|UserManager\|WireCrypt\)[[:space:]]*=/d' "$CONF"
    printf '%s\n' 'AuthServer = Legacy_Auth, Srp' 'UserManager = Legacy_UserManager, Srp' \
        'WireCrypt = Enabled' >> "$CONF"
    # Embedded access to the security database; refused while the server runs.
    echo "create or alter user SYSDBA password '$PASSWORD' using plugin Legacy_UserManager;" \
        | runuser -u firebird -- isql-fb -q -user SYSDBA security.db
    mkdir -p /run/firebird3.0
    chown firebird:firebird /run/firebird3.0
    runuser -u firebird -- /usr/sbin/fbguard -daemon -forever
    for i in $(seq 30); do listening && break; sleep 1; done
    listening
fi

mkdir -p /data
chown firebird:firebird /data
if [ ! -f /data/po_test ]; then
    echo "create database 'localhost:/data/po_test';" \
        | isql-fb -q -user SYSDBA -password "$PASSWORD"
fi
