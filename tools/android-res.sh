#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin's
# build-classpath has listed every AAR of the build (transitive ones too, in resolution order)
# in target/aar/main.txt (compile/runtime scope) and target/aar/test.txt (test scope).
#   1. unzips each AAR to target/aar/<scope>/NNN-<name>/ and puts its classes.jar and
#      libs/*.jar on the class path by unzipping them into target/classes (main) or
#      target/test-classes (test),
#   2. merges the <application> entries and permissions of the AAR manifests into the app's
#      (tools/ManifestMerge.java, run as a single-file Java program),
#   3. runs Debian's aapt over the app's res/ plus every AAR's res/: R.java for the app and for
#      every library package (--extra-packages), and the binary resources target/android/resources.ap_,
#   4. writes com/android/tools/test_config.properties so Robolectric loads those resources.
# Usage: android-res.sh <project basedir> <build directory>
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
GEN=$OUT/generated-sources/r
MERGED_MANIFEST=$OUT/android/AndroidManifest.xml
AP=$OUT/android/resources.ap_

for tool in aapt unzip java; do
  command -v $tool >/dev/null || { echo "android-res.sh: $tool not found; run tools/install-deps.sh" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing; run tools/install-deps.sh" >&2; exit 1; }
mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/android"

# 1. unzip the AARs, their jars into the class output folders
unpack() { # <list file> <scope dir> <class destination>
  local list=$1 root=$2 dest=$3 i=0 aar dir jar
  mkdir -p "$root"
  [ -s "$list" ] || return 0
  IFS=: read -r -a aars < "$list" || true  # no newline at the end
  for aar in "${aars[@]}"; do
    i=$((i + 1))
    dir=$root/$(printf '%03d' $i)-$(basename "$aar" .aar)
    if [ -f "$dir/.done" ] && [ "$dir/.done" -nt "$aar" ]; then continue; fi
    rm -rf "$root"/$(printf '%03d' $i)-* "$dir"
    unzip -qq -o "$aar" -d "$dir"
    while IFS= read -r jar; do
      unzip -qq -o "$jar" -d "$dest"
    done < <(find "$dir" -maxdepth 2 \( -path "$dir/classes.jar" -o -path "$dir/libs/*.jar" \) -type f | sort)
    touch "$dir/.done"
  done
  # no jar signatures or module descriptors in the class folders
  rm -rf "$dest/module-info.class" "$dest/META-INF/versions" "$dest/META-INF/MANIFEST.MF" \
    "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
  # drop folders of AARs no longer listed
  for dir in "$root"/*/; do
    [ -d "$dir" ] || continue
    n=$((10#$(basename "$dir" | cut -c1-3)))
    [ "$n" -le "$i" ] || rm -rf "$dir"
  done
}
unpack "$OUT/aar/main.txt" "$OUT/aar/main" "$OUT/classes"
unpack "$OUT/aar/test.txt" "$OUT/aar/test" "$OUT/test-classes"

# 2. manifest merge (application components, permissions, ${applicationId})
LIB_DIRS=()
for d in "$OUT"/aar/main/*/; do LIB_DIRS+=("${d%/}"); done
LIB_MANIFESTS=()
for d in "${LIB_DIRS[@]}"; do
  [ -f "$d/AndroidManifest.xml" ] && LIB_MANIFESTS+=("$d/AndroidManifest.xml")
done
java "$BASE/tools/ManifestMerge.java" "$MANIFEST" "$MERGED_MANIFEST" "${LIB_MANIFESTS[@]}"

# 3. aapt: app res first (highest priority), then each library's res as an overlay, in
#    Maven's resolution order (direct dependencies before transitive ones)
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
RES_ARGS=(-S "$APP_RES")
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")
EXTRA=()
for d in "${LIB_DIRS[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    RES_ARGS+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && [[ " ${EXTRA[*]-} " != *" $pkg "* ]]; then
      EXTRA+=("$pkg")
    fi
  fi
done
EXTRA_JOINED=$(IFS=:; echo "${EXTRA[*]-}")
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f --auto-add-overlay \
  -M "$MERGED_MANIFEST" -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  ${EXTRA_JOINED:+--extra-packages "$EXTRA_JOINED"} \
  -m -J "$GEN" -F "$AP"

# 4. Robolectric (binary resources mode) reads this from the test class path
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MERGED_MANIFEST
android_resource_apk=$AP
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res.sh: R for $APP_PACKAGE and ${#EXTRA[@]} library packages; resources in $AP"
