#!/usr/bin/env bash
# Resource step of the build, run by pom.xml in generate-sources: joins the unpacked AARs' classes
# into target/aar-classes.jar, links src/main/res with the AARs' res/ through Debian's aapt into the
# R classes and target/resources.ap_, and writes com/android/tools/test_config.properties, through
# which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
framework=/usr/share/android-framework-res/framework-res.apk

# unpack each AAR that pom.xml copied into target/aar (and target/test-aar) into a folder of its name
for a in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"; touch "$d"; fi
done

# one jar of every AAR's classes (and the jars some AARs carry in libs/)
if [ ! -f "$t/aar-classes.jar" ] || [ -n "$(find "$t/aar" -name classes.jar -newer "$t/aar-classes.jar" | head -1)" ]; then
  rm -rf "$t/aar-merge" && mkdir -p "$t/aar-merge"
  for j in "$t"/aar/*/classes.jar "$t"/aar/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$t/aar-merge" -x "META-INF/*" 2>/dev/null || true
  done
  (cd "$t/aar-merge" && jar cf "$t/aar-classes.jar" .)
fi

# aapt rejects <id name="..."/> in values: rewrite it as <item type="id" name="..."/>
sources=(-S "$top/src/main/res")
packages=()
for d in "$t"/aar/*/; do
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    sources+=(-S "$d/res")
  fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$d/res" ] && packages+=("$pkg")
done
packages+=(com.miraria.globalmessenger)
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" "${sources[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.miraria.bravotalk
PROPS
