#!/usr/bin/env bash
# Unpacks each AAR (classes.jar into target/classes, res/ to aapt), makes R.java with Debian's aapt,
# and the resource package and test_config.properties that Robolectric reads.
set -euo pipefail
T=target; GEN=$T/generated-sources/r; EX=$T/aar-unpacked
mkdir -p "$GEN" "$EX" "$T/classes" "$T/test-classes/com/android/tools"
RES=(-S src/main/res); PKGS=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$EX/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$T/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$EXTRA" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=obretec.valuetech.parentapp_qimam
PROPS
