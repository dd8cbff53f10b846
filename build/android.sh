#!/usr/bin/env bash
# Android build step, run by Maven before compiling: unpacks the support AARs that Maven copied to
# target/aars (their classes onto the class path; androidx.test's onto the tests' alone), copies Blockly's files from npm beside the
# pages, and packs resources and assets with Debian's aapt into target/app.apk, generating R.
# Robolectric reads that apk through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
rm -rf "$t/test-libs"
mkdir -p "$t/classes" "$t/test-libs" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=(-S src/main/res)
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case "$name" in
        androidx.test*) out="$t/test-libs" ;;
        *) out="$t/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done

# The pages load Blockly's core, blocks, Python generator, media and their language's messages.
[ -d node_modules/blockly ] || npm ci --no-audit --no-fund
cp -r src/main/assets/. "$t/assets/"
mkdir -p "$t/assets/blockly/msg"
cp node_modules/blockly/{blockly,blocks,python}_compressed.js "$t/assets/blockly/"
cp -r node_modules/blockly/media "$t/assets/blockly/"
for lang in zh-hans en it ja fr de ko es pt zh-hant; do
    cp "node_modules/blockly/msg/$lang.js" "$t/assets/blockly/msg/"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages android.support.v7.appcompat:android.support.constraint:android.support.coordinatorlayout:android.support.compat \
    -F "$t/app.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/app.apk" \
    "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
