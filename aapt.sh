#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks each AAR, puts its's classes on the class path,
# makes R for solredor.SmartVoip and every library package with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the packaged resources.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=${2:-target}
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" src/main/assets
RES=()
PKGS=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    # androidx.test:monitor (test scope) reaches the tests through surefire's additional class path
    [ "$(basename "$d")" = monitor ] || unzip -qo "$d/classes.jar" -d "$T/classes"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" -A src/main/assets -I "$FRAMEWORK_RES" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"
ROOT=$(pwd)
T=$(cd "$T" && pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=solredor.SmartVoip
PROPS
