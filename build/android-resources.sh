#!/usr/bin/env bash
# Build step run by Maven at generate-sources (pom.xml): brings the Capacitor sources from npm,
# unpacks the AARs that maven-dependency-plugin copied, compiles all resources with Debian's aapt
# and writes the config that tells Robolectric where the manifest and the resources apk are.
set -euo pipefail
capacitor_version=$1
messaging_version=$2
target=$PWD/target

# Capacitor's Android sources (npm's @capacitor/android and @capacitor-firebase/messaging).
for pkg in "capacitor:@capacitor/android@$capacitor_version" "messaging:@capacitor-firebase/messaging@$messaging_version"; do
  dir=$target/npm/${pkg%%:*}
  if [ ! -d "$dir/package" ]; then
    mkdir -p "$dir"
    (cd "$dir" && npm pack --silent "${pkg#*:}" >/dev/null && tar xzf ./*.tgz)
  fi
done
capacitor=$target/npm/capacitor/package/capacitor/src/main

# Each AAR's classes go into target/classes; its res is patched for the API 29 aapt.
res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
      rm -rf "$dir"/res/*-v3?
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"/d' {} +
    fi
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$package" ] && [ "$package" != androidx.coordinatorlayout ]; then
    res_args+=(-S "$dir/res")
    packages=$packages:$package
  fi
done
# coordinatorlayout's R.java is the first commit's; its res is still compiled.
res_args+=(-S "$target/aar/coordinatorlayout/res")

rm -rf "$target/assets" "$target/generated-sources/aapt"
mkdir -p "$target/assets" "$target/generated-sources/aapt"
cp -r "$capacitor"/assets/. src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  --extra-packages "$packages" -A "$target/assets" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The app's own R classes are the first commit's (their ids are pinned in res/values/public.xml).
rm -rf "$target/generated-sources/aapt/app"
# core's compiled code reads the android:lStar index that the API 29 aapt cannot declare.
sed -i 's#^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' \
  "$target/generated-sources/aapt/androidx/core/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.lorridor.app
PROPS
