#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put into target/aar,
# their classes into target/classes (test scope: target/test-classes), and makes R and the
# resource apk with Debian's aapt from the app's and the main AARs' resources.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=(-S src/main/res)
pkgs=()
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    mkdir -p "$out"
    for a in "$t"/aar/$scope/*.aar; do
        [ -e "$a" ] || continue
        d=$t/aar/x/$(basename "$a" .aar)
        rm -rf "$d" && mkdir -p "$d"
        (cd "$d" && jar xf "$a")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && (cd "$out" && jar xf "$j" && rm -rf META-INF)
        done
        if [ $scope = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
