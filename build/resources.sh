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
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/reader.ap_" --extra-packages "$extra"

# androidx.core reads android:lStar (dropped above) through R.styleable.ColorStateListItem_android_lStar
# and falls back to its own lStar attribute: point the missing index at that one.
grep -rlZ 'int ColorStateListItem_lStar = ' "$gen" | xargs -0 -r sed -i '/ColorStateListItem_android_lStar =/b; s/^\( *public static final int ColorStateListItem_lStar = [0-9]*;\)$/\1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/'

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$target/reader.ap_
android_merged_manifest=$manifest
CONF
