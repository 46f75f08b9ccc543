#!/bin/sh
# Stands in for the app's server: stops the parse-server that start.sh started (PostgreSQL keeps
# running, so start.sh brings the same data back).
DIR=$(cd "$(dirname "$0")" && pwd)
PIDFILE="$DIR/logs/server.pid"
if [ ! -f "$PIDFILE" ] || ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
	rm -f "$PIDFILE"
	echo "parse-server not running"
	exit 0
fi
PID=$(cat "$PIDFILE")
kill "$PID"
i=0
while kill -0 "$PID" 2>/dev/null; do
	i=$((i + 1))
	if [ "$i" -ge 40 ]; then
		kill -9 "$PID" 2>/dev/null
		break
	fi
	sleep 0.25
done
rm -f "$PIDFILE"
echo "parse-server stopped"
