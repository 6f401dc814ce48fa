#!/usr/bin/env bash
# Unpacks the library AARs that Maven copied to target/aars (classes into target/classes, or
# target/test-classes for test-only ones) and runs aapt once to make R for the app and the
# libraries, and the resources apk that Robolectric reads.
# Usage: build/android-resources.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res_args=()
packages=()
for aar in $t/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
  fi
  if [ -f "$t/aars/main/$name.aar" ]; then dest=$t/classes; else dest=$t/test-classes; fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$dest" && jar xf "$OLDPWD/$j")
  done
  if [ -f "$t/aars/main/$name.aar" ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.apk
