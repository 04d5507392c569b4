#!/usr/bin/env bash
# The blog site's stand-in: makes what it and its callers need in DIR, skipping what exists:
#   DIR/site.p12       the server's self-signed key (PKCS12, password changeit) for every host name
#   DIR/truststore.p12 the JDK's cacerts plus that certificate (PKCS12, password changeit)
#   DIR/hosts          a hosts file (-Djdk.net.hosts.file) mapping every host name to 127.0.0.1
# Usage: bash stubs/site/keys.sh DIR
set -euo pipefail
DIR=${1:?usage: keys.sh DIR}
HOSTS="blog.example site.example forum.example community.example posts.example techblog.example
blogsite.example blog-site.example media-host.example"
mkdir -p "$DIR"
TMP=$(mktemp -d "$DIR/.keys.XXXXXX")
trap 'rm -rf "$TMP"' EXIT

if [ ! -f "$DIR/site.p12" ]; then
  SAN=""
  for h in $HOSTS localhost; do SAN="${SAN}dns:$h,"; done
  keytool -genkeypair -keyalg RSA -keysize 2048 -alias site -dname "CN=blog.example, O=Blog site stand-in" \
    -ext "SAN=${SAN}ip:127.0.0.1" -validity 3650 -storetype PKCS12 -keystore "$TMP/site.p12" \
    -storepass changeit -keypass changeit -noprompt
  mv "$TMP/site.p12" "$DIR/site.p12"
  rm -f "$DIR/truststore.p12"   # a new key needs a new trust store
fi

if [ ! -f "$DIR/truststore.p12" ]; then
  JHOME=$(dirname "$(dirname "$(readlink -f "$(command -v keytool)")")")
  CACERTS=${JAVA_HOME:-$JHOME}/lib/security/cacerts
  [ -f "$CACERTS" ] || CACERTS=$JHOME/lib/security/cacerts
  keytool -importkeystore -srckeystore "$CACERTS" -srcstorepass changeit -destkeystore "$TMP/truststore.p12" \
    -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
  keytool -exportcert -alias site -keystore "$DIR/site.p12" -storetype PKCS12 -storepass changeit \
    -file "$TMP/site.crt" >/dev/null 2>&1
  keytool -importcert -alias blog-site-stand-in -file "$TMP/site.crt" -keystore "$TMP/truststore.p12" \
    -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
  mv "$TMP/truststore.p12" "$DIR/truststore.p12"
fi

if [ ! -f "$DIR/hosts" ]; then
  for h in $HOSTS localhost "$(hostname)"; do echo "127.0.0.1 $h"; done > "$TMP/hosts"
  mv "$TMP/hosts" "$DIR/hosts"
fi
