#!/bin/bash
# Unpacks the .aar dependencies (copied to $1/aar) and runs aapt: R sources, resources .ap_, Robolectric's test config.
set -e
B=$1
cd "$(dirname "$0")/.."
a=() pk=com.huawei.hms.framework.network.restclient
for f in "$B"/aar/*.aar; do
    d=$B/aar-x/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$B/classes"
    if [ -d "$d/res" ]; then
        a+=(-S "$d/res")
        pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
[ ! -d src/main/assets ] || a+=(-A src/main/assets)
rm -rf "$B/generated-sources/r" && mkdir -p "$B/generated-sources/r" "$B/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${a[@]}" --extra-packages "$pk" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" -F "$B/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lanririx.pianotunerpro\n' \
    "$PWD/src/main/AndroidManifest.xml" "$B/resources.ap_" > "$B/test-classes/com/android/tools/test_config.properties"
