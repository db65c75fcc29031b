#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar (main) or target/aar-test (test) onto the class
# path, and for main runs Debian's aapt to make R and target/resources.ap_ for Robolectric.
set -euo pipefail
mode=$1
t=target
if [ "$mode" = main ]; then aars=$t/aar; out=$t/classes; else aars=$t/aar-test; out=$t/test-classes; fi
mkdir -p "$out" $t/exploded
res=(); pkgs=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$t/exploded/$name
  if [ "$mode" = test ] && [ -d "$t/exploded/$name" ] && [ -e "$t/aar/$name.aar" ]; then continue; fi
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
[ "$mode" = main ] || exit 0
mkdir -p $t/generated-sources/r src/main/assets
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_ -A src/main/assets
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.pelvabex.herd
EOT
