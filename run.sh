#!/usr/bin/env bash
# Starts the punch clock in MicroEmulator's window, with Bluetooth on BlueCove's emulator:
# EmuServer, then the receiving computer's stand-in (stubs/) saving reports into RECEIVED_DIR
# (default: received/), then the window on the built MIDlet suite. Build first: mvn -B package.
# Needs an X display; where there is none: xvfb-run -a ./run.sh
set -eu
cd "$(dirname "$0")"
CP=$(cat target/classpath.txt)
BT_CP=$(tr ':' '\n' < target/classpath.txt | grep bluecove | paste -sd:)
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"

java -cp "$BT_CP" com.intel.bluetooth.emu.EmuServer &
SERVER=$!
RECEIVER=
# The receiver ends first: on its way out it still talks to EmuServer.
trap 'set +e; [ -n "$RECEIVER" ] && kill $RECEIVER && wait $RECEIVER; kill $SERVER' EXIT
sleep 3
java $BT -cp "$BT_CP:target/test-classes" se.obsanor.stubs.ReportReceiver "${RECEIVED_DIR:-received}" &
RECEIVER=$!
java $BT -cp "$CP" org.microemu.app.Main target/simplepunch-1.0.0.jar
