#!/bin/bash
# Android resource + AAR step for the Maven build (run by exec-maven-plugin in generate-sources).
#  1. unzips each AAR copied by maven-dependency-plugin (target/aar/main/*.aar, target/aar/test/*.aar)
#     and puts its classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes);
#  2. makes AAR res digestible for Debian's aapt1 (v10, API 29 framework);
#  3. runs aapt: app res + a generated type-pin overlay + every AAR res -> target/aapt/resources.ap_
#     (binary resources + manifest, read by Robolectric) and R.java for the AAR packages;
#  4. drops the R.java aapt writes for packages whose R.java is committed, and fails the build
#     if any committed id differs from what aapt assigned.
# usage: android-res.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
AAR=$OUT/aar; GEN=$OUT/generated-sources/aapt; WORK=$OUT/aapt
here=$(cd "$(dirname "$0")" && pwd)
command -v aapt >/dev/null || { echo "android-res.sh: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }

# 1. unpack AARs (once per AAR file)
unpack() { # <aar> <classes-dir>
  local a=$1 dir=${1%.aar}
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$a" -d "$dir"
    # aapt1 does not know the <id name=".."/> shorthand
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    # android:lStar (API 31) is not in the API 29 framework: keep the styleable field, as a local attr
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} + 2>/dev/null || true
    touch "$dir/.done"
  fi
  if [ ! -f "$dir/.classes-done" ] || [ ! -d "$2" ]; then
    mkdir -p "$2"
    # keep META-INF: its *.kotlin_module files let kotlinc find the libraries' top-level functions
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    touch "$dir/.classes-done"
  fi
  return 0
}
shopt -s nullglob
for a in "$AAR"/main/*.aar; do unpack "$a" "$OUT/classes"; done
for a in "$AAR"/test/*.aar; do unpack "$a" "$OUT/test-classes"; done

# packages whose R.java is committed in src/main/java: aapt must not generate those
committed=$(cd "$BASE/src/main/java" && find . -name R.java | sed 's#^\./##; s#/R\.java$##; s#/#.#g' | sort)
committed_files=$(find "$BASE/src/main/java" -name R.java | sort)

# 2. type pins: aapt1 aborts ("First type is not attr!") unless type slot 0x01 is attr or empty.
# The committed R pins attr to 0x04, so every other type gets an explicit slot, 0x01 left empty.
mkdir -p "$WORK/pins/values"
used=$(awk -f "$here/rfields.awk" $committed_files | awk '$1 !~ /styleable/ {print $1, substr($3, 5, 2)}' | sort -u)
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  slot=2
  for t in anim animator array attr bool color dimen drawable font fraction id integer interpolator layout menu mipmap plurals raw string style transition xml; do
    echo "$used" | grep -q "^$t " && continue
    while echo "$used" | awk '{print $2}' | grep -qx "$(printf %02x $slot)"; do slot=$((slot + 1)); done
    case $t in
      array) echo "    <array name=\"aapt_type_pin\"/>" ;;
      plurals) echo "    <plurals name=\"aapt_type_pin\"><item quantity=\"other\">-</item></plurals>" ;;
      attr) echo "    <attr name=\"aapt_type_pin\" format=\"boolean\"/>" ;;
      bool) echo "    <bool name=\"aapt_type_pin\">false</bool>" ;;
      integer) echo "    <integer name=\"aapt_type_pin\">0</integer>" ;;
      fraction) echo "    <item type=\"fraction\" name=\"aapt_type_pin\">1%</item>" ;;
      id) echo "    <item type=\"id\" name=\"aapt_type_pin\"/>" ;;
      string) echo "    <string name=\"aapt_type_pin\">-</string>" ;;
      color) echo "    <color name=\"aapt_type_pin\">#0000</color>" ;;
      dimen) echo "    <dimen name=\"aapt_type_pin\">0dp</dimen>" ;;
      style) echo "    <style name=\"aapt_type_pin\"/>" ;;
      *) echo "    <item type=\"$t\" name=\"aapt_type_pin\">@null</item>" ;;
    esac
    printf '    <public type="%s" name="aapt_type_pin" id="0x7f%02x0000"/>\n' "$t" "$slot"
    slot=$((slot + 1))
  done
  echo '</resources>'
} > "$WORK/pins/values/aapt_type_pins.xml"

# 3. aapt: app res first (wins), then the pins, then every AAR's res
args=(-S "$BASE/src/main/res" -S "$WORK/pins")
extra=()
for d in "$AAR"/main/*/; do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then   # the library's classes use its own R class
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    echo "$committed" | grep -qx "$pkg" || extra+=("$pkg")
  fi
done
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
extra_list=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${args[@]}" \
  ${extra_list:+--extra-packages "$extra_list"} \
  -J "$GEN" --output-text-symbols "$WORK" -F "$WORK/resources.ap_"

# 4. the committed R.java files are the source of truth: drop aapt's copies, then verify the ids
for p in $committed; do rm -f "$GEN/${p//.//}/R.java"; done
awk -f "$here/rfields.awk" "$WORK/R.txt" | sort > "$WORK/aapt-fields.txt"
awk -f "$here/rfields.awk" $committed_files | sort -u > "$WORK/committed-fields.txt"
if ! comm -23 "$WORK/committed-fields.txt" "$WORK/aapt-fields.txt" > "$WORK/mismatch.txt" || [ -s "$WORK/mismatch.txt" ]; then
  echo "android-res.sh: committed R ids that aapt did not assign (pin them in res/values/public.xml):" >&2
  cat "$WORK/mismatch.txt" >&2; exit 1
fi
echo "android-res.sh: $(wc -l < "$WORK/committed-fields.txt") committed R fields verified; ${#extra[@]} library R packages; $(ls "$AAR"/main/*.aar | wc -l) AARs"
