#!/bin/sh
# Stand-in helper: makes the TLS stores that the tunnel client and the stand-in tunnel server use.
# A server key (CN=localhost) and a client key, each side's trust store holding the other's
# certificate, every store with the password changeit.
# Usage: make-stores.sh [folder]   (default: the current folder)
set -e
dir=${1:-.}
mkdir -p "$dir"
cd "$dir"
rm -f client_keystore.jks client_cacerts.jks server_keystore.jks server_cacerts.jks client.cer server.cer
for side in server client; do
	[ $side = server ] && name=localhost || name=tunnel-client
	keytool -genkeypair -alias $side -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$name" \
		-keystore ${side}_keystore.jks -storepass changeit -keypass changeit
	keytool -exportcert -alias $side -keystore ${side}_keystore.jks -storepass changeit -file $side.cer
done
keytool -importcert -noprompt -alias server -file server.cer -keystore client_cacerts.jks -storepass changeit
keytool -importcert -noprompt -alias client -file client.cer -keystore server_cacerts.jks -storepass changeit
rm -f client.cer server.cer
