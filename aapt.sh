#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs, puts their classes into
# target/classes, makes R for the app, its library packages and every AAR package with Debian's aapt,
# the resource package that Robolectric reads, with the app's and the tests' assets, and its test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar" "$t/assets" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
packages=jp.co.obraria.android.lib.social:jp.co.obraria.googlebilling_android
res=(-S src/main/res)
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$t/classes"
    fi
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages="$packages:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf "$t/classes/META-INF"
# The assets of the app, and those its tests add.
cp -r src/main/assets/. "$t/assets/"
if [ -d src/test/assets ]; then cp -r src/test/assets/. "$t/assets/"; fi
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages "$packages" -A "$t/assets" -F "$t/resources.ap_"
# The permission class is hand-written in src/main/java.
rm -f "$t/generated-sources/r/jp/co/obraria/appli/android/sgk/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.ap_
android_merged_assets=$top/$t/assets
android_custom_package=jp.co.obraria.appli.android.sgk
PROPS
