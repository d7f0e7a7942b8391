#!/usr/bin/env bash
# Run by Maven in target/: unpacks each AAR's classes into classes/, links the app's resources
# over the AARs' with Debian's aapt into gateway.apk, compiles every R class and points
# Robolectric at the apk.
set -e
rm -rf aar gen
mkdir -p aar gen classes test-classes/com/android/tools
res="" pkgs=""
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
# aapt 1 reads no <id name="..."/>.
sed -i 's/<id name=/<item type="id" name=/g' aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F gateway.apk --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find gen -name R.java)
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/gateway.apk" "$(cd .. && pwd)/src/main/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
