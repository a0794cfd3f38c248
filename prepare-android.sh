#!/usr/bin/env bash
# Puts the AARs' classes on the class path (Maven puts none there) and has Debian's aapt make R
# for the app and the libraries, plus the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r aar/x
res=() pkgs=()
for aar in aar/main/*.aar aar/test/*.aar; do
    name=$(basename "$aar" .aar) dest=classes
    [[ $aar == aar/test/* ]] && { [ -e "aar/main/$name.aar" ] && continue; dest=test-classes; }
    rm -rf "aar/x/$name" && unzip -qo "$aar" -d "aar/x/$name"
    for jar in "aar/x/$name"/classes.jar "aar/x/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ $dest = classes ] && [ -n "$(ls -A "aar/x/$name/res" 2>/dev/null)" ]; then
        res+=(-S "aar/x/$name/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/x/$name/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$extra" -J generated-sources/r -F resources.ap_
