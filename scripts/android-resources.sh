#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) from the project directory.
# Unpacks the AARs that maven-dependency-plugin copied to target/aar and target/aar-test,
# runs aapt for R.java and target/resources.ap_, and writes Robolectric's test_config.properties.
set -eu
app_package=${1:-de.dallavo.buggyfit}
base=$(pwd)
t=$base/target
gen=$t/generated-sources/r
rm -rf "$t/aar-unpacked" "$gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$gen"

res_args=""
packages=""
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  case $aar in
    "$t"/aar-test/*) classes=$t/test-classes ;;
    *) classes=$t/classes ;;
  esac
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  # only AARs with resources get a res dir and an R class (volley has none)
  [ -n "$(find "$dir/res" -type f 2>/dev/null | head -n 1)" ] || continue
  # aapt 1 rejects some aapt2-only forms: rewrite them in the unpacked copy
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
  find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  res_args="$res_args -S $dir/res"
  packages="$packages${packages:+:}$pkg"
done

assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res_args $assets \
  --extra-packages "$packages" \
  -J "$gen" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$app_package
PROPS
