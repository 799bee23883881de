#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) from the project dir.
# Inputs: target/aar/*.aar       (compile-scope AARs, copied there by maven-dependency-plugin)
#         target/test-aar/*.aar  (test-scope AARs, e.g. androidx.test:monitor)
# Outputs: AAR classes unpacked into target/classes and target/test-classes,
#          R.java under target/generated-sources/r, target/resources.ap_,
#          target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$(pwd)
T="$BASE/target"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# 0. unzip every AAR into a folder named after it
for f in "$T"/aar/*.aar "$T"/test-aar/*.aar; do
  [ -f "$f" ] || continue
  d="${f%.aar}"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"; fi
done

# 1. AAR classes.jar (and libs/*.jar) -> class output dirs
unpack_classes() { # $1 = dir of unpacked AARs, $2 = destination
  mkdir -p "$2"
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      if unzip -Z1 "$j" | grep -q '^META-INF/'; then
        unzip -q -o "$j" -x 'META-INF/*' -d "$2"
      else
        unzip -q -o "$j" -d "$2"
      fi
    done
  done
  return 0
}
unpack_classes "$T/aar" "$T/classes"
unpack_classes "$T/test-aar" "$T/test-classes"

# 2. Resources: app res first (wins), then appcompat, then the other libraries
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$T"/aar/appcompat-v7-*/ $(ls -d "$T"/aar/*/ | grep -v /appcompat-v7-); do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "${d%/}/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  ${extra:+--extra-packages "$extra"} \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
set +x
# The app keeps its own Manifest.java (the manifest's <permission> names): drop aapt's copy
rm -f "$T/generated-sources/r/com/syvelix/ziptown/Manifest.java"

# 3. Tell Robolectric (binary resources mode) where manifest and resource apk are
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.syvelix.ziptown
PROPS
