#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs onto the class path, makes R and the resource APK
# with Debian's aapt, and lays out the stubs server's hosts file, TLS keys and Robolectric's test config.
set -euo pipefail
T=$1; IP=$2; BASE=$(cd "$T/.." && pwd)
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(); PKGS=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then
    unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'; done
    # aapt 10 does not know the <id name=".."/> tag of newer AARs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$BASE/src/main/res" "${RES[@]}" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.pelderio.main
P
# the setting that points the app's host names at the stubs server on this machine
sed "s/^127\.0\.0\.1/$IP/" "$BASE/stubs/hosts" > "$T/hosts"
if [ ! -f "$T/stubs-trust.p12" ]; then
  SAN=$(awk '{print "dns:"$2}' "$BASE/stubs/hosts" | paste -sd, -)
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$SAN" -keystore "$T/stubs-key.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stubs -keystore "$T/stubs-key.p12" -storepass changeit -file "$T/stubs.cer"
  keytool -importcert -noprompt -alias stubs -file "$T/stubs.cer" -keystore "$T/stubs-trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
