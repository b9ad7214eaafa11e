#!/bin/sh
# Stand-in server: the app update it serves (seed.json "app_update"), made at build time in target/update:
# the app's own resources under the seed's versionCode, signed with the key the app is signed with here
# (target/update/sign.p12, made once; Device gives the installed app its certificate, sign.cer).
set -e
cd "$(dirname "$0")/../.."
V=$(sed -n 's/.*"app_update": {"versionCode": \([0-9]*\).*/\1/p' stubs/server/seed.json)
F=$(sed -n 's/.*"app_update": {.*"file": "\([^"]*\)".*/\1/p' stubs/server/seed.json)
mkdir -p target/update/manifest
if [ ! -f target/update/sign.p12 ]; then
  keytool -genkeypair -alias app -keyalg RSA -keysize 2048 -validity 3650 -dname CN=playe -storetype PKCS12 \
    -keystore target/update/sign.p12 -storepass changeit
  keytool -exportcert -alias app -keystore target/update/sign.p12 -storepass changeit -file target/update/sign.cer
fi
sed "s/android:versionCode=\"[0-9]*\"/android:versionCode=\"$V\"/" src/main/AndroidManifest.xml > target/update/manifest/AndroidManifest.xml
S=''
for d in target/aar/*/; do [ -d "$d/res" ] && S="$S -S $d/res"; done
aapt package -f --auto-add-overlay -M target/update/manifest/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F target/update/unsigned.apk
apksigner sign --ks target/update/sign.p12 --ks-pass pass:changeit --v4-signing-enabled false --out "target/update/$F" target/update/unsigned.apk
