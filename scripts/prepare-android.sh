#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes into target/classes, androidx.test
# into target/test-classes) and runs one aapt pass that makes R for the app and every library
# package, and the resource package (target/resources.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unjar() { # jar, destination
  unzip -qo "$1" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
}

packages=()
res_args=()
asset_args=()
while IFS= read -r aar; do
  name=$(echo "${aar#$T/aars/}" | tr '/' '_')
  dir="$T/aar-unpacked/${name%.aar}"
  unzip -qo "$aar" -d "$dir"
  dest="$T/classes"
  case "$aar" in "$T/aars/androidx/test/"*) dest="$T/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$dest"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unjar "$lib" "$dest"; done
  [ "$dest" = "$T/test-classes" ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
    asset_args+=(-A "$dir/assets")
  fi
  if [ -d "$dir/res" ] || [ -f "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done < <(find "$T/aars" -name '*.aar' | sort)

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# aapt writes a Manifest class for the declared permission; the committed Manifest.java stays.
rm -f "$T/generated-sources/r/com/sytanix/app/Manifest.java"
