#!/usr/bin/env bash
# Starts the player in its host (Robolectric, stubs/host/PlayerHost) with the stand-in servers:
# the signage service on 127.0.0.1:443 and the device's REST API on 127.0.0.1:8080.
# Usage: bash stubs/start.sh [boot|replaced]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mkdir -p target/host/uploads
java -cp target/classes stubs.SignageService 443 stubs/service target/host/uploads target/stubs/service.p12 &
service=$!
java -cp target/classes stubs.DeviceApi 8080 &
api=$!
trap 'kill $service $api 2>/dev/null || true' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=PlayerHost -Dsurefire.failIfNoSpecifiedTests=false -Dhost.action="${1:-}"
