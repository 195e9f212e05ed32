#!/bin/bash
# Run by Maven (generate-sources) from the project root: unpacks the AARs that copy-dependencies
# put in target/aars (their classes onto the class path in target/classes, their res and assets to
# aapt), then Debian's aapt makes R and the resource package that Robolectric loads.
set -e
t=target
rm -rf $t/aar $t/assets
mkdir -p $t/aar $t/assets $t/classes $t/generated-sources/r
res=()
pkgs=()
for f in $t/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    [ -d "$d/assets" ] && cp -r "$d/assets/." $t/assets/
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        # aapt v1 knows <item type="id"> but not the <id> tag of newer libraries.
        sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A $t/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
