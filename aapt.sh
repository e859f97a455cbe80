#!/bin/sh
# Unpacks the AARs into target/classes and makes R with Debian's aapt from our and their res.
set -e
res= pkgs=
mkdir -p target/classes && cd target/aar
for a in *.aar; do
  d=${a%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "../$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd ../classes && jar xf "../aar/$j")
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res="$res -S target/aar/$d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
cd ../..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages "${pkgs#:}" -J target/generated-sources/r -F target/resources.ap_
