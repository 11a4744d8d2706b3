#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the library AARs (their classes onto the compile and test
# class paths, their resources beside the app's), packages all resources with Debian's aapt and
# tells Robolectric where the packaged resources are. Usage: package-resources.sh <target dir>
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/aar-unpacked"

res_args=(-S "$root/src/main/res")
packages=()
unpack() { # <aar> <classes dir>
  local dir="$target/aar-unpacked/$(basename "$1" .aar)"
  rm -rf "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt v1 reads an older resource syntax than the libraries are written in.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
       s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
       s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java is the app's R; res/values/public.xml pins its ids.
rm -f "$gen/com/app/filmyandroydd/R.java"

# With no manifest merger here, the app's manifest is the merged one.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$root/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
