#!/usr/bin/env bash
# Starts the meeting-server stand-in on port 1935 (or the first argument), accepting the tokens of
# the second argument (comma-separated); it reads one JSON action a line from standard input.
set -euo pipefail
cd "$(dirname "$0")"
[ -d stubs/meeting-server/target/classes ] || mvn -B -q package -DskipTests
CLASSPATH_FILE=stubs/meeting-server/target/classpath.txt
[ -f "$CLASSPATH_FILE" ] || mvn -B -q -f stubs/meeting-server/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$CLASSPATH_FILE"
exec java -cp "stubs/meeting-server/target/classes:$(cat "$CLASSPATH_FILE")" stubs.meeting.MeetingServer port="${1:-1935}" tokens="${2:-123456}"
