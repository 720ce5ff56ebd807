#!/bin/bash
# Turns the AAR files that maven-dependency-plugin copied (target/aar-files/{main,test}) into what javac,
# surefire and Robolectric need:
#   1. unzips each AAR into target/aar/<groupId>.<artifactId>-<version>/
#   2. extracts main AARs' classes.jar (+ libs/*.jar) into target/classes (javac and surefire see them there),
#      test AARs' into target/test-classes (the test class path of surefire and of the start)
#   3. runs Debian's aapt v1 over the app res + every main AAR res: R.java for the app and for each library
#      package (--extra-packages) into target/generated-sources/r, and the resource APK target/<apkName>
# Usage: android-res.sh <basedir> <builddir> <apkName> <packages-to-skip, colon-separated>
set -euo pipefail
BASE=$1; T=$2; APK=$3; SKIP=":${4:-}:"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

extract_jar() {  # $1 jar, $2 dest; unzip exits 11 when a jar holds nothing but META-INF
  local rc=0
  unzip -qq -o "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || rc=$?
  [ "$rc" -eq 0 ] || [ "$rc" -eq 11 ] || { echo "unzip $1 failed ($rc)" >&2; exit 1; }
}

MAIN_DIRS=()
unpack() {  # $1 dir of *.aar files, $2 where their classes go, $3 "main" to collect res
  local f n d j
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d="$T/aar/$n"
    if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qq -o "$f" -d "$d"; touch "$d/.unpacked"
    fi
    [ -f "$d/classes.jar" ] && extract_jar "$d/classes.jar" "$2"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && extract_jar "$j" "$2"; done
    [ "${3:-}" = main ] && MAIN_DIRS+=("$d")
  done
  return 0
}
mkdir -p "$T/aar"
unpack "$T/aar-files/main" "$T/classes" main
unpack "$T/aar-files/test" "$T/test-classes"

# -S order: the app's res first (aapt v1: first match wins, every later -S is an overlay, and
# --auto-add-overlay adds what only the overlays define), then the libraries.
RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=""
for d in "${MAIN_DIRS[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs an R class only if it has resources (non-empty R.txt); skip packages whose R is committed
  if [ -s "$d/R.txt" ] && [[ "$SKIP" != *":$pkg:"* ]] && [[ ":$EXTRA:" != *":$pkg:"* ]]; then EXTRA="$EXTRA:$pkg"; fi
done
EXTRA=${EXTRA#:}

ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS=(-A "$BASE/src/main/assets")

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs, --extra-packages $EXTRA" >&2
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/$APK"
