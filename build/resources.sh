#!/usr/bin/env bash
# Puts the AARs' classes on the Maven classpath and makes R (ours and the AARs') with Debian's aapt.
# Called by pom.xml: resources.sh <target dir> <main classpath file> <test classpath file>
set -euo pipefail
target=$1; main_cp=$2; test_cp=$3
top=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars; gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
manifest=$top/src/main/AndroidManifest.xml
res_args=(-S "$top/src/main/res"); packages=()

unpack() { # unpack <aar> <classes dir>: prints the folder the AAR went into
  local aar=$1 dir=$aars/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name=|<item type="id" name=|g' -e '/android:lStar/d' {} + 2>/dev/null || true
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  echo "$dir"
}

for aar in $(tr ':' '\n' < "$main_cp" | grep '\.aar$'); do
  dir=$(unpack "$aar" "$target/classes")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $(tr ':' '\n' < "$test_cp" | grep '\.aar$'); do
  grep -qF "$aar" "$main_cp" || unpack "$aar" "$target/test-classes" >/dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" -A "$top/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/reader.ap_" --extra-packages "$extra"

# aapt 1 knows no android:lStar (API 31), so its lines went from the AARs' values above, but
# androidx.core's classes read R.styleable.ColorStateListItem_android_lStar: put the entry back.
find "$gen" -name R.java -exec perl -0pi -e 's/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )/${1}0x01010647, /;
  s/(ColorStateListItem_alpha = )2;/${1}3;/;
  s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$target/reader.ap_
android_merged_manifest=$manifest
CONF
