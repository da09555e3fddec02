#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes, and links src/main/res with their res through
# Debian's aapt into target/resources.ap_, the resource package that Robolectric loads. The app's R
# stays the hand-written R.java; aapt's own R for the app goes to selrero.cauto.help.aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res=()
pkgs=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -x 'META-INF/*' -d classes || [ $? = 11 ]; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ \
  -J generated-sources/r --custom-package selrero.cauto.help.aapt \
  -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
