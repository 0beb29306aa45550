#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/, puts their classes on the class path, and makes the R classes of the app and of each
# library package, and the resource apk, with Debian's aapt. Robolectric finds both through
# com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
root=$PWD
res=()
packages=()
for kind in aars test-aars; do
    classes=$root/target/classes
    [ $kind = test-aars ] && classes=$root/target/test-classes
    mkdir -p "$classes"
    for aar in target/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$root/target/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$root/$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$classes" && jar xf "$jar")
        done
        if [ $kind = aars ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/aapt \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.ixvenor.ivoted
END
