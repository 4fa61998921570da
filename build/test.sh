#!/usr/bin/env bash
# Builds the app and runs all tests against the replacement server, which it starts and stops.
set -uo pipefail
cd "$(dirname "$0")/.."
port=${SERVER_PORT:-8089}
bash stubs/server/run.sh "$port" || exit 1
mvn -B -ntp test -Dserver.url="http://127.0.0.1:$port" "$@"
rc=$?
bash stubs/server/stop.sh
exit $rc
