#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path and builds the resources with
# Debian's aapt, giving com.soldeto.composeStopwatch.R and the libraries' R classes with one set of ids,
# the resource APK and the config Robolectric reads.
set -euo pipefail
target=target
# Up to date: nothing the resources come from is newer than the resource APK.
if [ -f "$target/app.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$target/aars" -newer "$target/app.ap_" | head -n 1)" ]; then
  exit 0
fi
rm -rf "$target/aar" "$target/r"
mkdir -p "$target/aar" "$target/r" "$target/classes/com/android/tools"
packages=()
res=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # META-INF keeps each library's .kotlin_module, which kotlinc needs for top-level functions.
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 knows neither the short <id/> form nor attributes newer than its framework-res (API 29).
    rm -rf "$dir"/res/values-v3[0-9]*
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# specialUse (API 34) is newer than aapt's framework-res; the manifest Robolectric reads keeps it.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$target/r" -F "$target/app.ap_"
javac -nowarn -d "$target/classes" $(find "$target/r" -name '*.java')
top=$(pwd)
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$target/app.ap_
android_custom_package=com.soldeto.composeStopwatch
EOF
