#!/usr/bin/env bash
# Does what Android's Gradle plugin would: unpacks the aars Maven copied (their classes go to the
# class directories), links the app's, Capacitor's and the aars' resources with Debian's aapt into
# target/resources.ap_, generates the libraries' R classes and merges the assets.
# Usage: link-resources.sh <target dir> <capacitor src/main dir>
set -euo pipefail
target=$1 capacitor=$2
app=$(cd "$(dirname "$0")/../src/main" && pwd)
unpacked=$target/aars/unpacked gen=$target/generated-sources/aapt
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

unpack() { # <aar dir> <class dir>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != "$target/aars/main" ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    dir=$unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      # aapt v1 does not take <id name="x"/> in values files
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

res=(-S "$app/res" -S "$capacitor/res") packages=(com.getcapacitor.android)
for aar in "$target"/aars/main/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=$target/merged-assets
rm -rf "$assets" && mkdir -p "$assets"
cp -r "$capacitor/assets/." "$assets/"
cp -r "$app/assets/." "$assets/"

aapt package -f --auto-add-overlay -M "$app/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$assets" \
  -m -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# the app's own R is checked in (ids pinned by res/values/public.xml)
rm -f "$gen/pe/elribex/tracking/R.java"
