#!/usr/bin/env bash
# Starts the UHF concentrator with the stand-ins it needs, in the working directory run/ (a copy of
# config/ is made there once; the tracked config/ is never rewritten).
#   stubs/run.sh start             build, start the server stand-in, one reader stand-in per reader of
#                                  its configuration, then the concentrator in the foreground
#   stubs/run.sh appserver|stop-appserver
#   stubs/run.sh reader IP|stop-reader IP
# Stand-in output goes to run/appserver.log and run/reader-IP.log; tag ids to report go, one per
# line, into run/tags-IP.txt. The reader consoles listen on port 22 (and 443), so run it as root.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${RUN_DIR:-$ROOT/run}
APPSERVER_CONFIG=${APPSERVER_CONFIG:-$ROOT/stubs/appserver.json}
READER_SETTINGS=${READER_SETTINGS:-$ROOT/stubs/reader.properties}
mkdir -p "$RUN"

classpath() {
  if [ ! -f "$ROOT/target/classpath.txt" ]; then
    (cd "$ROOT" && mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt)
  fi
  echo "$ROOT/target/classes:$ROOT/target/test-classes:$(cat "$ROOT/target/classpath.txt")"
}

start_background() {  # name, main class, arguments...
  local name=$1; shift
  nohup java -cp "$(classpath)" "$@" > "$RUN/$name.log" 2>&1 &
  echo $! > "$RUN/$name.pid"
  echo "$name started (pid $!), output in $RUN/$name.log"
}

stop_background() {
  if [ -f "$RUN/$1.pid" ]; then
    kill "$(cat "$RUN/$1.pid")" 2>/dev/null || true
    rm -f "$RUN/$1.pid"
    echo "$1 stopped"
  fi
}

reader_port() {
  python3 -c 'import json,sys
for w in json.load(open(sys.argv[1]))["workstations"]:
    r = w["readerConfigurationEntity"]
    if r["ipAddress"] == sys.argv[2]: print(r["portNumber"])' "$APPSERVER_CONFIG" "$1"
}

start_reader() {
  touch "$RUN/tags-$1.txt"
  start_background "reader-$1" standin.reader.ReaderStandIn "$READER_SETTINGS" "$1" "$(reader_port "$1")" "$RUN/tags-$1.txt"
}

case "${1:-start}" in
  start)
    (cd "$ROOT" && mvn -q -B -DskipTests package && rm -f target/classpath.txt)
    [ -d "$RUN/config" ] || cp -r "$ROOT/config" "$RUN/config"
    stop_background appserver
    start_background appserver standin.appserver.AppServerStandIn "$APPSERVER_CONFIG"
    for ip in $(python3 -c 'import json,sys
for w in json.load(open(sys.argv[1]))["workstations"]: print(w["readerConfigurationEntity"]["ipAddress"])' "$APPSERVER_CONFIG"); do
      stop_background "reader-$ip"
      start_reader "$ip"
    done
    sleep 3
    trap 'for f in "$RUN"/*.pid; do [ -e "$f" ] && stop_background "$(basename "$f" .pid)"; done' EXIT
    cd "$RUN" && java -jar "$ROOT"/target/uhf-concentrator-*.jar
    ;;
  appserver) start_background appserver standin.appserver.AppServerStandIn "$APPSERVER_CONFIG" ;;
  stop-appserver) stop_background appserver ;;
  reader) start_reader "$2" ;;
  stop-reader) stop_background "reader-$2" ;;
  *) echo "usage: $0 [start|appserver|stop-appserver|reader IP|stop-reader IP]" >&2; exit 2 ;;
esac
