#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aars (their classes into target/classes or,
# for test-only AARs, target/test-classes) and runs Debian's aapt over the app's and the AARs' resources:
# R sources into target/generated-sources/r, the resource table into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
U=$T/aars/unpacked
mkdir -p $U $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar, classes dir
  local aar=$1 out=$2 d=$U/$(basename "$1" .aar)
  [ -f "$d/.done" ] && return 0
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null
    unzip -q -o "$jar" 'META-INF/services/*' -d "$out" 2>/dev/null || true # service providers (slf4j)
  done
  if [ -d "$d/res" ]; then # what aapt v1 does not read in aapt2-built resources
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e 's/(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"/$1/g; s/(<attr)\s+format="[^"]*"(\s+name="android:[^"]*")/$1$2/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  touch "$d/.done"
}

main=() ; for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; main+=("$(basename "$aar")"); done
for aar in $T/aars/test/*.aar; do
  [[ " ${main[*]} " == *" $(basename "$aar") "* ]] || unpack "$aar" $T/test-classes
done

res=(-S src/main/res) pkgs=()
for aar in "${main[@]}"; do
  d=$U/$(basename "$aar" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  -J $T/generated-sources/r ${extra:+--extra-packages "$extra"} -F $T/resources.ap_
