#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin (phase initialize)
# copied every AAR to target/aar/<artifactId>-<version>.aar.  Usage: android-res.sh <basedir> <target dir>
# Needs: bash, unzip, sed, aapt (Debian package aapt) and framework-res.apk (package android-framework-res).
#  1. unzips each AAR, then its classes.jar (and libs/*.jar) into target/classes, so javac and surefire see them;
#  2. compiles res/ (and assets/) of the app and res/ of every AAR with aapt v1 against API 29 framework-res:
#     R.java for the app and each library package -> target/generated-sources/r, resources APK -> target/resources.ap_;
#  3. writes com/android/tools/test_config.properties into target/test-classes for Robolectric (binary resources).
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(mkdir -p "$2" && cd "$2" && pwd)
MANIFEST=$BASE/src/main/AndroidManifest.xml
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. unzip each AAR to target/aar/<name>/, and its classes.jar (and libs/*.jar) into target/classes
mkdir -p "$OUT/classes"
shopt -s nullglob
for aar in "$OUT"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  # exit code 11 = some of these names are absent from this AAR (e.g. no libs/, no res/): fine
  unzip -qo "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' >/dev/null 2>&1 \
    || [ $? -eq 11 ] || { echo "android-res.sh: cannot unzip $aar" >&2; exit 1; }
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -qo "$jar" -d "$OUT/classes"
  done
  # aapt v1 can't read three things that AARs built for aapt2 hold: <id name=".."/>, a format on an android: attr,
  # and a forward reference @id/x in a layout (x declared lower down with @+id/x)
  for xml in "$dir"/res/values*/*.xml; do
    sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
           -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$xml"
  done
  for xml in "$dir"/res/layout*/*.xml; do
    sed -i -e 's#="@id/#="@+id/#g' "$xml"
  done
done

# 2. resources: the app's res first (it wins), then the stubs' res, then each AAR's res as an overlay
res_args=(-S "$BASE/src/main/res")
[ -d "$BASE/stubs/android/res" ] && res_args+=(-S "$BASE/stubs/android/res")
pkgs=()
for dir in "$OUT"/aar/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  # a library whose R.txt is not empty has code that reads its own R class
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
assets_args=()
[ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" "${assets_args[@]}" \
  --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"

# 3. Robolectric build-system config (binary resources mode)
mkdir -p "$OUT/test-classes/com/android/tools"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$pkg
PROPS
