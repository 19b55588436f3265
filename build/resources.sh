#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, compiles the app's and the libraries'
# resources with aapt into one resources APK, generates the libraries' R classes and writes the
# settings through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/aapt" "$T/aar/_ids/res/values"

# Dependents before what they depend on: material and appcompat first, core last.
order() { ls "$T/aars" | awk '{k=5} /^material-/{k=1} /^appcompat-[0-9]/{k=2} /^appcompat-resources/{k=3} /^core-[0-9]/{k=9} {print k" "$0}' | sort | cut -d' ' -f2; }

resdirs=(-S src/main/res)
packages=()
for aar in $(order); do
  d="$T/aar/${aar%.aar}"
  unzip -qo "$T/aars/$aar" -d "$d"
  # Classes and the Kotlin module files (top-level functions are found through them).
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes" 2>/dev/null || true
    unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 syntax: the short id form and formats on android: attrs in declare-styleable.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\)\s*format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s*\(name="android:[^"]*"\)#<attr \1#g' {} +
    resdirs+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# Library layouts refer to ids forward with @id/: declare every @+id as a values id.
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$T"/aar/*/res/layout* 2>/dev/null | sort -u | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$T/aar/_ids/res/values/ids.xml"
resdirs+=(-S "$T/aar/_ids/res")

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${resdirs[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# The app's own R.java in src/main/java stays as written; the compiled ids match it (public.xml).
rm -f "$T/generated-sources/aapt/cn/norbevia/mxjcamera/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.norbevia.mxjcamera
PROPS
