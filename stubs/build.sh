#!/usr/bin/env bash
# Builds what the stand-ins need into the folder $1 (Maven's process-classes phase runs it):
# the LED driver stand-in libjnielc.so, and the signage service stand-in's TLS key (service.p12)
# with a trust store (truststore.p12) that holds its self-signed certificate.
set -euo pipefail
out=$1
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
if [ ! -f "$out/libjnielc.so" ] || [ "$here/jnielc/jnielc.c" -nt "$out/libjnielc.so" ]; then
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libjnielc.so" "$here/jnielc/jnielc.c"
fi
if [ ! -f "$out/truststore.p12" ]; then
  rm -f "$out/service.p12" "$out/service.crt"
  keytool -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$out/service.p12" -storepass changeit -dname "CN=signage-service.example" \
    -ext "SAN=dns:demo.signage-service.example,dns:demo.player-updates.example,dns:demo.player-host.example" >/dev/null 2>&1
  keytool -exportcert -alias service -keystore "$out/service.p12" -storepass changeit -file "$out/service.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias service -file "$out/service.crt" -storetype PKCS12 \
    -keystore "$out/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
