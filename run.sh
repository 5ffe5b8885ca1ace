#!/usr/bin/env bash
# ./run.sh test    build and run all tests (in the pax-tv test host, stand-ins in pax-peer)
# ./run.sh start   start the app in pax-tv; type key codes and Enter as the TV remote
# ./run.sh peer    start a second app in pax-peer, as the main screen for a follower
set -e
cd "$(dirname "$0")"
bash stubs/testhosts.sh
pids=()
trap 'for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done' EXIT
up() { ip netns exec pax-peer bash -c "echo > /dev/tcp/10.231.0.3/$1" 2>/dev/null; }
# The stand-ins in pax-peer, unless they already answer.
for s in services:9000 phone:9001; do
  up "${s#*:}" || { ip netns exec pax-peer python3 "stubs/${s%:*}.py" & pids+=($!); }
done
for i in $(seq 50); do up 9000 && up 9001 && break; sleep 0.1; done
case "$1" in
  test)
    mvn -B test "${@:2}" ;;
  start|peer)
    mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
    ns=pax-tv; tv=true; [ "$1" = peer ] && { ns=pax-peer; tv=false; }
    ip netns exec "$ns" java -Dpax.tv=$tv -Drobolectric.usePreinstrumentedJars=false \
      -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/cp.txt)" com.dalbeno.tv.TvHost ;;
  *)
    echo "usage: $0 test|start|peer" >&2; exit 2 ;;
esac
