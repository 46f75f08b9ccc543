#!/bin/sh
# Stands in for the app's server: starts PostgreSQL (Debian's cluster) on loopback, creates the
# role and database when missing, then parse-server (index.js) in the background at
# http://127.0.0.1:1337/parse/ and waits until /parse/health answers. Run again while the server
# is up it just returns. stop.sh stops parse-server only; PostgreSQL keeps running.
# Log: logs/server.log. Works as root (CI) or as a user who may sudo.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
LOG="$DIR/logs/server.log"
PIDFILE="$DIR/logs/server.pid"
HEALTH=http://127.0.0.1:1337/parse/health

as_root() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi; }
healthy() {
	node -e "fetch('$HEALTH').then(r => r.json()).then(j => process.exit(j.status === 'ok' ? 0 : 1), () => process.exit(1))"
}
running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

# PostgreSQL: the newest installed version's "main" cluster.
PGVER=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
if ! pg_lsclusters -h | awk -v v="$PGVER" '$1 == v && $2 == "main" { found = 1 } END { exit !found }'; then
	as_root pg_createcluster "$PGVER" main
fi
if ! pg_lsclusters -h | awk -v v="$PGVER" '$1 == v && $2 == "main" && $4 == "online" { found = 1 } END { exit !found }'; then
	as_root pg_ctlcluster "$PGVER" main start
fi
PGPORT=$(pg_lsclusters -h | awk -v v="$PGVER" '$1 == v && $2 == "main" { print $3 }')
cd /
if [ "$(as_postgres psql -p "$PGPORT" -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" != 1 ]; then
	as_postgres psql -p "$PGPORT" -qc "CREATE ROLE parse LOGIN PASSWORD 'parse'"
fi
if [ "$(as_postgres psql -p "$PGPORT" -tAc "SELECT 1 FROM pg_database WHERE datname = 'parse'")" != 1 ]; then
	as_postgres createdb -p "$PGPORT" -O parse parse
fi
cd "$DIR"

if healthy; then
	echo "parse-server already running at http://127.0.0.1:1337/parse/"
	exit 0
fi
if ! running; then
	[ -d node_modules ] || npm ci --no-audit --no-fund
	mkdir -p logs
	DATABASE_URI="postgres://parse:parse@127.0.0.1:$PGPORT/parse" setsid node index.js >>"$LOG" 2>&1 </dev/null &
	echo $! >"$PIDFILE"
fi
i=0
until healthy; do
	if ! running; then
		echo "parse-server did not start; end of $LOG:" >&2
		tail -n 30 "$LOG" >&2
		exit 1
	fi
	i=$((i + 1))
	if [ "$i" -ge 120 ]; then
		echo "parse-server did not answer at $HEALTH within 60 s; see $LOG" >&2
		exit 1
	fi
	sleep 0.5
done
echo "parse-server running at http://127.0.0.1:1337/parse/ (pid $(cat "$PIDFILE"), log $LOG)"
