#!/bin/bash
# Runs at generate-sources. usage: tls.sh <out dir>
# Points the app's fixed API host names at this machine, by settings only: a self-signed RSA certificate for
# those names (keystore for the stub server, truststore for the app's JVM), a JVM hosts file mapping them to
# 127.0.0.1.
set -euo pipefail
O=$1; mkdir -p "$O"; cd "$O"
NAMES="api.service.example api.chatapp.example api.feedhost.example api.company.example api.feedhub.example api.directory.example api.quik.co.kr"
if [ ! -f server.p12 ]; then
  SAN=$(for n in $NAMES; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
    -dname CN=api.quik.co.kr -ext "SAN=$SAN" -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore server.p12 -storepass changeit -file server.cer
  keytool -importcert -noprompt -alias server -file server.cer -storetype PKCS12 -keystore truststore.p12 -storepass changeit
fi
{ echo "127.0.0.1 localhost $(hostname)"; for n in $NAMES; do echo "127.0.0.1 $n"; done; } > hosts
