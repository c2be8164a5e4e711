#!/usr/bin/env bash
# Runs oracle.pgx.spark.TestReader as its users do, from a built checkout (mvn -B package):
# a Spark standalone master and worker on 127.0.0.1:7077 from Spark's Maven jars, the graph
# server stand-in on 127.0.0.1:8966/pgx, then TestReader; stops what it started when done.
set -euo pipefail
cd "$(dirname "$0")"

JAR=build/libs/pgx-spark-2.3.0-SNAPSHOT-all.jar
[ -f "$JAR" ] || { echo "run 'mvn -B package' first: $JAR is missing" >&2; exit 1; }

WORK=$(mktemp -d)
mvn -B -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile="$WORK/classpath" \
  > "$WORK/mvn.log" || { cat "$WORK/mvn.log"; exit 1; }
CP=$(cat "$WORK/classpath")

mkdir -p "$WORK/spark/lib_managed/jars"
export SPARK_HOME="$WORK/spark" _SPARK_ASSEMBLY="$CP" SPARK_LOCAL_IP=127.0.0.1
export JDK_JAVA_OPTIONS="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.invoke=ALL-UNNAMED
  --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED
  --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED
  --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED
  --add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED
  --add-opens=java.base/sun.nio.cs=ALL-UNNAMED --add-opens=java.base/sun.security.action=ALL-UNNAMED
  --add-opens=java.base/sun.util.calendar=ALL-UNNAMED --add-opens=java.base/java.text=ALL-UNNAMED
  --add-opens=java.sql/java.sql=ALL-UNNAMED"

PIDS=()
cleanup() {
  for pid in "${PIDS[@]}"; do kill "$pid" 2>/dev/null || true; done
  wait 2>/dev/null || true
  rm -rf "$WORK"
}
trap cleanup EXIT

await_port() {
  for _ in $(seq 120); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.5
  done
  echo "nothing listens on 127.0.0.1:$1; logs in $WORK" >&2
  return 1
}

java -cp "$CP" org.apache.spark.deploy.master.Master --host 127.0.0.1 --port 7077 --webui-port 8090 \
  > "$WORK/master.log" 2>&1 & PIDS+=($!)
await_port 7077
java -cp "$CP" org.apache.spark.deploy.worker.Worker --cores 16 --memory 4g --webui-port 8091 \
  spark://127.0.0.1:7077 > "$WORK/worker.log" 2>&1 & PIDS+=($!)
java -cp "$CP:$JAR" oracle.pgx.server.GraphServer 8966 > "$WORK/server.log" 2>&1 & PIDS+=($!)
await_port 8966

java -Dspark.cores.max=16 -Dspark.scheduler.minRegisteredResourcesRatio=1 -cp "$CP:$JAR" \
  oracle.pgx.spark.TestReader
