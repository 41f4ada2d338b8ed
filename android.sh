#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by pom.xml before compiling: the classes of the
# AARs in target/aar go to target/classes, Debian's aapt makes R for the app, Capacitor and every
# library with resources, and the resource apk and test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/assets" && mkdir -p "$T/aar-x" "$T/classes" "$T/assets" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt knows API 29: android:lStar (API 31) becomes a local attr that keeps R's field name,
    # and <id name="x"/> the long form.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
      -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=org.talsano.avogbanna
PROPS
