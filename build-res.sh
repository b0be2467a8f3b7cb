#!/usr/bin/env bash
# Build step run by Maven (generate-sources): the source tree without the excluded files,
# the AndroidX AARs' classes, and R plus target/resources.ap_ from Debian's aapt2.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/src-main && cp -r src/main/java $T/src-main
for f in $1; do rm -f "$T/src-main/$f"; done

mkdir -p $T/classes $T/test-classes $T/flat $T/aar
pkgs="g.app.gl.launcher:g.app.gl"
flats=()
unpack() { # aar, classes dir
  local n; n=$(basename "$1" .aar); local d=$T/aar/$n
  if [ ! -e "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      # android:lStar (API 31) is unknown to API 29's aapt2: the styleable keeps a plain attr of
      # the same R field name, which nothing sets
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' -e '/android:lStar/d' {} +
      aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"
    fi
    touch "$d/.done"
  fi
  [ -f "$T/flat/$n.zip" ] && flats+=(-R "$T/flat/$n.zip")
  local p; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
  return 0
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done

rm -rf $T/flat/app.zip $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${flats[@]}" -R $T/flat/app.zip --stable-ids src/main/stable-ids.txt \
  --java $T/generated-sources/r --extra-packages "$pkgs" -o $T/resources.ap_
