#!/usr/bin/env bash
# Makes the stub server's TLS key for the program's HTTPS hosts: one self-signed certificate, kept in
# the PKCS12 file OUT (password "stubpass") as the server's key ("server") and as the certificate the
# test JVMs trust ("trusted"). Made once per build folder, not committed.
# Usage: tls.sh OUT JDK_HOME
set -eu
out=$1
keytool=$2/bin/keytool
[ -f "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
"$keytool" -genkeypair -keystore "$out.tmp" -storetype PKCS12 -storepass stubpass -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=update.player-host.example \
  -ext SAN=dns:update.player-host.example
"$keytool" -exportcert -keystore "$out.tmp" -storepass stubpass -alias server -file "$out.cer"
"$keytool" -importcert -keystore "$out.tmp" -storepass stubpass -alias trusted -file "$out.cer" -noprompt
rm "$out.cer"
mv "$out.tmp" "$out"
