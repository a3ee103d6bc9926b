#!/bin/bash
# Prepares Capacitor's Android host for compiling and for the Robolectric runs; pom.xml runs it in
# generate-sources, after Maven has copied the androidx AARs to target/aar-deps.
# - every AAR's classes.jar is unpacked into target/classes (the plug-in's jar leaves them out);
# - Debian's aapt links Capacitor's and the AARs' resources with the test app's manifest (the
#   plug-in's permissions merged in) into R classes and target/host/resources.ap_;
# - Robolectric finds manifest, assets and resources through target/host/config.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
host=target/host
gen=target/generated-sources/aapt
rm -rf "$host" "$gen"
mkdir -p "$host/aar" "$host/res" "$host/assets" "$host/config/com/android/tools" "$gen" target/classes

res=(-S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar-deps/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$host/aar/$name"
  if [ -f "$host/aar/$name/classes.jar" ]; then
    unzip -q -o "$host/aar/$name/classes.jar" -d target/classes
  fi
  packages="$packages:$(grep -o 'package="[^"]*"' "$host/aar/$name/AndroidManifest.xml" | cut -d'"' -f2)"
  if [ -n "$(ls -A "$host/aar/$name/res" 2>/dev/null)" ]; then
    cp -r "$host/aar/$name/res" "$host/res/$name"
    res+=(-S "$host/res/$name")
  fi
done
# aapt1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31)
sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' "$host"/res/*/values/*.xml
grep -rl 'android:lStar' "$host/res" | xargs -r sed -i 's#<attr name="android:lStar"/>##'

awk -v permissions="$(grep '<uses-permission' src/main/AndroidManifest.xml)" \
  '/<application/ { print permissions } { print }' src/test/AndroidManifest.xml > "$host/AndroidManifest.xml"
cp "$cap/assets/native-bridge.js" src/test/assets/* "$host/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id -M "$host/AndroidManifest.xml" "${res[@]}" \
  -A "$host/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$gen" -F "$host/resources.ap_"
# puts android:lStar (0x01010647) back into the ColorStateListItem styleable, where androidx reads it
find "$gen" -name R.java | xargs perl -0pi -e '
  s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f),/$1, 0x01010647,/;
  s/ColorStateListItem_alpha = 2;/ColorStateListItem_alpha = 3;/;
  s/ColorStateListItem_lStar = 3;/ColorStateListItem_lStar = 4;\n    public static int ColorStateListItem_android_lStar = 2;/'

app_package=$(grep -o 'package="[^"]*"' src/test/AndroidManifest.xml | cut -d'"' -f2)
cat > "$host/config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$host/AndroidManifest.xml
android_merged_assets=$PWD/$host/assets
android_resource_apk=$PWD/$host/resources.ap_
android_custom_package=$app_package
PROPS
