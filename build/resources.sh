#!/usr/bin/env bash
# Unpacks the support library AARs that maven-dependency-plugin copied to target/aars (their
# classes into the class output folders), compiles src/main/res with every AAR's res through
# Debian's aapt into R.java and a resource apk, and tells Robolectric where they are.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_dirs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$target/aar/$name"
    case $name in
        androidx.test*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    if [ -f "$target/aar/$name/classes.jar" ]; then unzip -q -o "$target/aar/$name/classes.jar" -d "$classes"; fi
    if [ -d "$target/aar/$name/res" ]; then res_dirs+=(-S "$target/aar/$name/res"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    "${assets[@]}" -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.apk" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
# An installed APK holds classes.dex, whose time CernRequest reads as the build date; the code runs
# from the class path here, so the resource apk gets an empty entry of that name stamped now.
(cd "$target" && : > classes.dex && jar uMf resources.apk classes.dex)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixravio.iris
PROPS
