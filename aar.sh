#!/bin/bash
# Unpacks each AAR in $1 and extracts its classes into $2; with "aapt" as $3 it also runs aapt
# over the app's resources and the AARs' ones, writing R.java and the resource apk under target/.
set -e
aars=$(cd "$1" && pwd)
classes=$(mkdir -p "$2" && cd "$2" && pwd)
base=$(cd "$(dirname "$0")" && pwd)
jar="${JAR:-jar}"
res=() packages=()
for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && "$jar" xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$j" ] && (cd "$classes" && "$jar" xf "$j")
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -f "$classes/META-INF/MANIFEST.MF"
[ "$3" = aapt ] || exit 0
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$base/target/generated-sources/r"
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" --extra-packages "$extra" -m \
    -J "$base/target/generated-sources/r" -F "$base/target/resources.ap_"
