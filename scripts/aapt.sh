#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): puts each AAR's classes on the class path,
# packs the stand-in APKs and links the app's resources with Debian's aapt into target/app.ap_,
# writing the libraries' R classes. The app's own R stays the first commit's R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
rm -rf "$gen" "$t/assets" "$t/server-apk" && mkdir -p "$gen" "$t/classes" "$t/aars" "$t/assets" "$t/server-apk"
res=(-S src/main/res)
pkgs=()
for a in "$t"/aar-files/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  [ -d "$d" ] || unzip -oq "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -oq "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# stand-in APKs, each from a one-line manifest: stubs/apk goes into the app's assets,
# stubs/server/apk is what the stub server hands out as downloads
for m in stubs/apk/*.xml stubs/server/apk/*.xml; do
  [ -f "$m" ] || continue
  out=$t/assets; case "$m" in stubs/server/*) out=$t/server-apk;; esac
  mkdir -p "$t/apk-src" && cp "$m" "$t/apk-src/AndroidManifest.xml"
  aapt package -f -M "$t/apk-src/AndroidManifest.xml" -I "$t/android-aapt.jar" -F "$out/$(basename "$m" .xml).apk"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I "$t/android-aapt.jar" -J "$gen" -F "$t/app.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$gen/com/pritatec/myapplication/R.java"
