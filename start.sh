#!/usr/bin/env bash
# Starts the telephony service as its users run it: builds if needed, prepares the app root under
# run/app (the shipped conf files, and keys made when absent), starts the central-server stand-in
# on port 8095 and runs Apache Tomcat 9 with the service deployed at /telephony (HTTP port 8080,
# shutdown port 8005) until interrupted or stopped.
set -euo pipefail
cd "$(dirname "$0")"
TOMCAT_VERSION=9.0.98
RUN=$PWD/run
APP=$RUN/app
TOMCAT=$RUN/tomcat

if [ ! -f telephony-service/target/telephony.war ] || [ ! -d stubs/central-server/target/classes ] || [ ! -f stubs/audio-bridge/target/audio-bridge-1.0-SNAPSHOT.jar ]; then
	mvn -B -q package -DskipTests
fi

mkdir -p "$RUN"
if [ ! -d "$TOMCAT" ]; then
	mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip -DoutputDirectory="$RUN"
	unzip -q "$RUN/tomcat-$TOMCAT_VERSION.zip" -d "$RUN"
	mv "$RUN/apache-tomcat-$TOMCAT_VERSION" "$TOMCAT"
	rm -rf "$TOMCAT"/webapps/* "$RUN/tomcat-$TOMCAT_VERSION.zip"
	chmod +x "$TOMCAT"/bin/*.sh
fi

if [ ! -d "$APP/conf" ]; then
	mkdir -p "$APP"
	cp -r telephony-service/src/main/approot/conf "$APP/"
fi
mkdir -p "$APP/keys"
if [ ! -f "$APP/keys/publickey" ]; then
	openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:2048 -out "$APP/keys/dsa-params.pem" 2>/dev/null
	openssl genpkey -paramfile "$APP/keys/dsa-params.pem" 2>/dev/null | openssl pkey -pubout -outform DER -out "$APP/keys/publickey"
	rm -f "$APP/keys/dsa-params.pem"
fi
[ -f "$APP/keys/DESKey" ] || head -c 8 /dev/urandom > "$APP/keys/DESKey"
[ -f "$APP/keys/AESKey256" ] || head -c 32 /dev/urandom > "$APP/keys/AESKey256"

# the WAR, unpacked, with the audio-bridge stand-in installed in WEB-INF/lib as an adaptor would be
rm -rf "$TOMCAT/webapps/telephony"
mkdir -p "$TOMCAT/webapps/telephony" "$TOMCAT/conf/Catalina/localhost"
unzip -q telephony-service/target/telephony.war -d "$TOMCAT/webapps/telephony"
cp stubs/audio-bridge/target/audio-bridge-1.0-SNAPSHOT.jar "$TOMCAT/webapps/telephony/WEB-INF/lib/"
cat > "$TOMCAT/conf/Catalina/localhost/telephony.xml" <<CONTEXT
<Context>
	<Parameter name="app.root" value="$APP" override="false"/>
</Context>
CONTEXT

java -cp stubs/central-server/target/classes stubs.centralserver.CentralServer port=8095 \
	shared-secret=telephony-secret login=admin password=admin-password store="$RUN/recordings" &
CENTRAL=$!
trap 'kill $CENTRAL 2>/dev/null || true' EXIT
"$TOMCAT/bin/catalina.sh" run
