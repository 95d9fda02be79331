#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, phase generate-sources): Maven puts no AAR on a class
# path, so this unpacks each AAR that maven-dependency-plugin copied (its classes.jar and libs/*.jar
# into target/classes, test-only ones into target/test-classes), then runs Debian's aapt, which makes
# R (com.callevik.doudizhu and each library's own package) and the resource apk Robolectric loads.
set -euo pipefail
target=$1 gen=$2 apk=$3
project=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aars/unpacked
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"
res_args=() packages=()

unpack() { # unpack AAR CLASSES_DIR
    local dir=$work/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) reads <item type="id"> where aapt2 also takes <id>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
    [ -e "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${res_args[@]}" \
    -A "$project/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --custom-package com.callevik.doudizhu --extra-packages "$extra" -F "$apk"
