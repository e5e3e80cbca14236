#!/usr/bin/env bash
# Run by the build in target/: unpacks each AAR's classes and res, has aapt make R (for the app and
# each library package) and the resource apk, and tells Robolectric where they are.
set -e
base=$1
mkdir -p classes gen test-classes/com/android/tools
res=(); pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.otoreport.ekareload\n' \
  "$PWD/app.apk" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
