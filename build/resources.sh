#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto one class folder, resources beside them) and compiles
# the resources with Debian's aapt: R for the app and for each library that reads its own R, and
# the resource package that Robolectric loads, named in its test config.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r" "$target/robolectric"
mkdir -p "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r" "$target/robolectric/com/android/tools"
resources=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar-res/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/aar-classes"
  done
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  fi
done
# aapt 1 reads neither <id name=…/> in values nor attributes newer than its framework (android:lStar).
for values in "$target"/aar-res/*/res/values/values.xml; do
  sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="lStar" format="float"/>|g' "$values"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${resources[@]}" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivirel.boost
PROPS
