#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class paths and makes R (app and libraries) with Debian's aapt,
# which also packs the resources and assets for Robolectric (target/resources.ap_).
set -euo pipefail
base=$1
target=$2
stamp=$target/android.stamp
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" \
        "$target/aar-files" -newer "$stamp" -print -quit)" ]; then
    exit 0
fi
unpack() {   # unpack <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aars/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
    rm -rf "$2/META-INF"
}
unpack "$target/aar-files/main" "$target/classes"
unpack "$target/aar-files/test" "$target/test-classes"
res_dirs=() packages=()
for dir in "$target"/aars/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
touch "$stamp"
