#!/usr/bin/env bash
# Starts a RocketMQ 4.9.7 name server and broker (the real packages, resolved by Maven from
# Maven Central through pom.xml) in the background, for the archives service's consumers.
#   .ci/rocketmq/start.sh [NAME_SERVER_PORT] [BROKER_PORT] [STORE_DIR]
# Defaults: name server 9876, broker 10911 (it also takes BROKER_PORT-2 and BROKER_PORT+1),
# store under ${TMPDIR:-/tmp}/rocketmq-BROKER_PORT, where the logs and pid files go too.
set -euo pipefail
cd "$(dirname "$0")"
NS=${1:-9876}
BP=${2:-10911}
STORE=${3:-${TMPDIR:-/tmp}/rocketmq-$BP}
mkdir -p "$STORE"
mvn -B -q dependency:build-classpath -Dmdep.outputFile="$STORE/classpath"
JAVA=(java -Xms256m -Xmx256m -Drocketmq.home.dir="$PWD" -cp "$(cat "$STORE/classpath")"
  --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED
  --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED
  --add-exports java.base/jdk.internal.ref=ALL-UNNAMED)
echo "listenPort=$NS" > "$STORE/namesrv.conf"
nohup "${JAVA[@]}" org.apache.rocketmq.namesrv.NamesrvStartup -c "$STORE/namesrv.conf" > "$STORE/namesrv.log" 2>&1 &
echo $! > "$STORE/namesrv.pid"
{ cat conf/broker.conf; printf 'namesrvAddr=127.0.0.1:%s\nlistenPort=%s\nstorePathRootDir=%s\nstorePathCommitLog=%s\n' \
  "$NS" "$BP" "$STORE/store" "$STORE/store/commitlog"; } > "$STORE/broker.conf"
nohup "${JAVA[@]}" org.apache.rocketmq.broker.BrokerStartup -c "$STORE/broker.conf" > "$STORE/broker.log" 2>&1 &
echo $! > "$STORE/broker.pid"
echo "name server 127.0.0.1:$NS (pid $(cat "$STORE/namesrv.pid")), broker 127.0.0.1:$BP (pid $(cat "$STORE/broker.pid")), logs in $STORE"
