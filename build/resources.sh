#!/bin/bash
# Resource step of the build, run by Maven in generate-sources after the AARs are copied
# into target/aar: unpacks each, puts its classes on the class path, links this project's res/ and
# the AARs' res/ with Debian's aapt into target/resources.ap_, makes R for the app, the SDK
# and each AAR package, and points Robolectric at the manifest and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
base="$PWD"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=com.evririo.magazinesdk
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar/$name"
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    # androidx.test:monitor is a test library: its classes go to the test class path only
    case "$name" in monitor*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
    if [ -f "$aar/classes.jar" ]; then (cd "$out" && jar xf "$aar/classes.jar"); fi
    if [ -d "$aar/res" ] && [ "$out" = "$target/classes" ]; then
        res_args+=(-S "$aar/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.evririo.magazine
PROPS
