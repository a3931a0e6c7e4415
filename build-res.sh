#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, res for aapt), makes R for the
# app and every library package with one aapt run, and makes the stand-in servers' certificate.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/stubs
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
if [ ! -f $T/stubs/server.jks ]; then
  names=$(sed -n '1s/^[^[:space:]]*[[:space:]]\+//p' stubs/hosts | tr ' ' '\n' | grep . | sed 's/^/dns:/' | paste -sd,)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=$names" -keystore $T/stubs/server.jks -storepass stubpass -keypass stubpass -noprompt
  keytool -exportcert -alias stub -keystore $T/stubs/server.jks -storepass stubpass -file $T/stubs/stub.crt
  keytool -importcert -alias stub -file $T/stubs/stub.crt -keystore $T/stubs/trust.jks -storepass stubpass -noprompt
fi
