#!/usr/bin/env bash
# Stand-in for the app's own server: stops the one run.sh started (pid in target/server.pid).
DIR="$(cd "$(dirname "$0")" && pwd)"
PID_FILE="$DIR/target/server.pid"
[ -f "$PID_FILE" ] || exit 0
PID="$(cat "$PID_FILE")"
if kill "$PID" 2>/dev/null; then
    for _ in $(seq 1 50); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.1
    done
fi
rm -f "$PID_FILE"
