#!/usr/bin/env bash
# Stand-in for the app's own server: builds it if needed, starts it in the background on 127.0.0.1:PORT (default 8089) and waits until it answers.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
PORT="${1:-8089}"
JAR="$DIR/target/server.jar"
if [ ! -f "$JAR" ] || [ -n "$(find "$DIR/pom.xml" "$DIR/src" -newer "$JAR" -print -quit)" ]; then
    mvn -B -q -f "$DIR/pom.xml" package
fi
bash "$DIR/stop.sh"
nohup java -Dstub.files="$DIR/target/files" -jar "$JAR" "$PORT" > "$DIR/target/server.log" 2>&1 &
echo $! > "$DIR/target/server.pid"
for _ in $(seq 1 120); do
    if grep -q "replacement server listening" "$DIR/target/server.log" \
            && (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
        echo "replacement server up on http://127.0.0.1:$PORT (pid $(cat "$DIR/target/server.pid"))"
        exit 0
    fi
    if ! kill -0 "$(cat "$DIR/target/server.pid")" 2>/dev/null; then
        cat "$DIR/target/server.log" >&2
        exit 1
    fi
    sleep 0.5
done
echo "replacement server did not answer on port $PORT within 60 s" >&2
exit 1
