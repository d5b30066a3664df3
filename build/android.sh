#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (the part Gradle's Android plugin plays elsewhere):
# puts the classes of the AARs copied to target/aars into target/classes, makes R and the resource
# apk that Robolectric loads with aapt, and builds the native library libCvImgLib.so with g++.
# Usage: build/android.sh TARGET_DIR JAVA_HOME
set -euo pipefail
target=$1
javahome=$2
cd "$(dirname "$0")/.."

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.co.belbefen.mx_03
PROPS

so="$target/native/libCvImgLib.so"
if [ ! -f "$so" ] || [ -n "$(find src/main/cpp -newer "$so")" ]; then
    g++ -std=c++17 -O2 -shared -fPIC -I"$javahome/include" -I"$javahome/include/linux" -I/usr/include/opencv4 \
        src/main/cpp/*.cpp -o "$so" -lopencv_imgproc -lopencv_core
fi
