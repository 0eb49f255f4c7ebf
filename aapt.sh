#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project folder, after
# maven-dependency-plugin copied every AAR to target/aar/<scope>/.
#  - puts each AAR's classes.jar (and libs/*.jar) on the class path: unzipped into
#    target/classes (compile/runtime AARs) or target/test-classes (test AARs);
#  - lays the assets out in target/assets: src/main/assets and mammoth's browser build
#    (npm package mammoth, installed from package-lock.json when missing);
#  - links the app's and the AARs' resources with aapt: R.java for the app and for every
#    AAR package (their classes use their own R), and target/app.ap_ for Robolectric.
set -eu
T=target
rm -rf $T/aar/x $T/generated-sources/r $T/assets
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r $T/assets
res='' pkgs=''
for aar in $T/aar/*/*.aar; do
  d=$T/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  rm "$aar"   # copied again next build, so a changed version leaves no stale copy
  case $aar in $T/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d "$out"
  done
  [ $out = $T/classes ] || continue
  if [ -d "$d/res" ]; then
    # This aapt (Android 10) knows neither aapt2's <id name=".."/> shorthand nor android:lStar
    # (API 31, absent from framework-res API 29). lStar becomes a local attr whose R field keeps
    # the name core's code reads (R.styleable.ColorStateListItem_android_lStar).
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res="$res -S $d/res"
  fi
  [ ! -s "$d/R.txt" ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
[ -f node_modules/mammoth/mammoth.browser.min.js ] || npm ci --no-audit --no-fund --loglevel=error
cp -r src/main/assets/. $T/assets/
cp node_modules/mammoth/mammoth.browser.min.js $T/assets/
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/app.ap_ --extra-packages "${pkgs#:}"
