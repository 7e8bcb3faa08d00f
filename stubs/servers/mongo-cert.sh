#!/bin/sh
# Stand-in for a MongoDB server, used for runs and tests: makes the self-signed TLS key of
# MongoStandIn (com.weldero.monorail.stubs) and a trust store for its clients.
#
# Usage: mongo-cert.sh [out-dir]   (default: stubs/target next to this script's folder)
# Creates, only when missing (password "changeit", PKCS12):
#   <out-dir>/mongo-keystore.p12  key + certificate, CN=localhost, SAN dns:localhost, ip:127.0.0.1
#   <out-dir>/truststore.p12      the certificate alone, for -Djavax.net.ssl.trustStore=...
#   (<out-dir>/mongo-cert.pem, the same certificate as PEM, is left beside them.)
set -eu
OUT=${1:-"$(cd "$(dirname "$0")/.." && pwd)/target"}
KS="$OUT/mongo-keystore.p12"
TS="$OUT/truststore.p12"
PW=changeit
mkdir -p "$OUT"
if [ ! -f "$KS" ]; then
  rm -f "$TS"
  keytool -genkeypair -alias mongo -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$KS" -storepass "$PW" -keypass "$PW"
fi
if [ ! -f "$TS" ]; then
  keytool -exportcert -rfc -alias mongo -keystore "$KS" -storepass "$PW" -file "$OUT/mongo-cert.pem"
  keytool -importcert -noprompt -alias mongo -file "$OUT/mongo-cert.pem" \
    -storetype PKCS12 -keystore "$TS" -storepass "$PW"
fi
echo "$KS"
echo "$TS"
