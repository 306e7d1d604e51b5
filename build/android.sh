#!/usr/bin/env bash
# Part of the Maven build (generate-sources, after the AARs are copied into target/aar): unpacks them,
# puts the AARs' classes on the compile and test classpath (target/classes), runs Debian's aapt over the
# app's and the AARs' resources to make the R classes and the resource apk, and writes the
# test_config.properties through which Robolectric finds the app's manifest and resources.
# Its argument is the build directory (target unless the build names another).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=${1:-target}
aars=$out/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

if [ ! -f "$aars/.classes-unpacked" ]; then
    for aar in "$aars"/*.aar; do
        unzip -qo "$aar" -d "${aar%.aar}"
    done
    for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
    done
    touch "$aars/.classes-unpacked"
fi

res=(-S src/main/res)
packages=()
for dir in "$aars"/*/; do
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -s "$dir/R.txt" ] && packages+=("$package")
    # androidx.core and androidx.coordinatorlayout repeat resources of support-compat and design 27:
    # aapt gets one of each, R is made for both.
    case "$package" in androidx.core|androidx.coordinatorlayout) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$out" && pwd)/resources.apk
android_custom_package=net.garnetix
PROPS
