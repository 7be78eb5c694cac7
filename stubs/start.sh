#!/usr/bin/env bash
# Starts the hosts that the programs and tests talk to, on this machine, and waits until they answer:
# - the real Sesame server (org.openrdf.sesame:sesame-http-server:2.8.11 on jetty-runner 9.4, from
#   Maven Central) on localhost:$SESAME_PORT (8090), with the memory repositories gramsci-native,
#   gramscisource and dbpedia (the stand-in for DBpedia's endpoint), data under target/stubs/;
# - stubs/ServiceStandIns.java on localhost:8080 (the digital-library site serving the folder given
#   as first argument, default target/site, and the DataTXT, TextRazor and annotation stand-ins).
# stubs/stop.sh stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
SESAME_PORT=${SESAME_PORT:-8090}
SITE=${1:-target/site}
STATE=target/stubs
SESAME=http://localhost:$SESAME_PORT/openrdf-sesame
mkdir -p "$STATE" "$SITE"
if [ ! -f "$STATE/sesame.war" ] || [ ! -f "$STATE/jetty-runner.jar" ]; then
	mvn -B -q dependency:copy -Dartifact=org.openrdf.sesame:sesame-http-server:2.8.11:war -DoutputDirectory="$STATE"
	mvn -B -q dependency:copy -Dartifact=org.eclipse.jetty:jetty-runner:9.4.53.v20231009 -DoutputDirectory="$STATE"
	mv "$STATE"/sesame-http-server-2.8.11.war "$STATE/sesame.war"
	mv "$STATE"/jetty-runner-9.4.53.v20231009.jar "$STATE/jetty-runner.jar"
fi
rm -rf "$STATE/data"
nohup java --add-opens java.base/java.lang=ALL-UNNAMED -Dinfo.aduna.platform.appdata.basedir="$STATE/data" \
	-jar "$STATE/jetty-runner.jar" --host 127.0.0.1 --port "$SESAME_PORT" --path /openrdf-sesame "$STATE/sesame.war" \
	> "$STATE/sesame.log" 2>&1 &
echo $! > "$STATE/sesame.pid"
nohup java stubs/ServiceStandIns.java "$SITE" stubs/names.txt 8080 > "$STATE/stand-ins.log" 2>&1 &
echo $! > "$STATE/stand-ins.pid"

wait_for() {
	for _ in $(seq 1 120); do
		curl -s -o /dev/null "$1" && return 0
		sleep 1
	done
	echo "no answer from $1" >&2
	exit 1
}
wait_for "$SESAME/protocol"
wait_for "http://localhost:8080/"

for repo in gramsci-native gramscisource dbpedia; do
	curl -sf -X POST -H "Content-Type: application/x-turtle;charset=UTF-8" \
		"$SESAME/repositories/SYSTEM/statements?context=%3Curn:obvedex:repository:$repo%3E" --data-binary @- <<TTL
@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#>.
@prefix rep: <http://www.openrdf.org/config/repository#>.
@prefix sr: <http://www.openrdf.org/config/repository/sail#>.
@prefix sail: <http://www.openrdf.org/config/sail#>.
@prefix ms: <http://www.openrdf.org/config/sail/memory#>.
<urn:obvedex:repository:$repo> a rep:RepositoryContext.
[] a rep:Repository; rep:repositoryID "$repo"; rdfs:label "$repo";
	rep:repositoryImpl [ rep:repositoryType "openrdf:SailRepository";
		sr:sailImpl [ sail:sailType "openrdf:MemoryStore"; ms:persist false ] ].
TTL
done
echo "Sesame server: $SESAME/ (repositories gramsci-native, gramscisource, dbpedia)"
echo "stand-ins: http://localhost:8080/ serving $SITE"
