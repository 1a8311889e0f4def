#!/usr/bin/env bash
# Run by the Maven build (maven-antrun-plugin) before compiling, with target/ and the resolved AARs.
# Puts each AAR's classes in target/classes, links the manifest with every AAR's res/ through
# Debian's aapt into target/app.ap_, compiles the R classes, and tells Robolectric where app.ap_ is.
set -euo pipefail
target=$1; shift
res=(); pkgs=()
for aar in "$@"; do
  dir=$target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$target/classes"
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
rm -rf "$target/r"; mkdir -p "$target/r"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$target/r" -F "$target/app.ap_"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
