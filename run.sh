#!/bin/bash
# Builds the MIDlet, prepares the emulated phone (JSR-75 root with e: and c:) and starts it in
# MicroEmulator: the Swing window where there is a display, else the headless emulator.
# Music goes under $PHONE/.microemulator/filesystem/e:/ (PHONE defaults to target/phone); the stand-in
# server serves the folder $DATA (target/server-data).
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
PHONE=${PHONE:-$PWD/target/phone}
mkdir -p "$PHONE/.microemulator/filesystem/e:" "$PHONE/.microemulator/filesystem/c:"
# Java Sound finds a line even with no sound card
[ -f "$PHONE/.asoundrc" ] || echo 'pcm.!default { type null }' > "$PHONE/.asoundrc"
echo '127.0.0.1 localhost' > target/hosts
# the stand-in for the product's servers, serving what it finds in $DATA
DATA=${DATA:-$PWD/target/server-data}
mkdir -p "$DATA"
java -cp target/classes server.StandInServer ${PORT:-8765} "$DATA" &
SRV=$!
trap 'kill $SRV' EXIT
MAIN=org.microemu.app.Main
[ -n "$DISPLAY" ] || MAIN=org.microemu.app.Headless
HOME=$PHONE java -Duser.home="$PHONE" -Djdk.net.hosts.file="$PWD/target/hosts" \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=${PORT:-8765} \
  -cp "target/classes:$(cat target/cp.txt)" $MAIN \
  --rms file --impl org.microemu.cldc.file.FileSystem "$@" KuGouPlayer
