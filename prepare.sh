# Run by Maven before compiling: puts the AARs' classes on the class path, generates
# the R classes of Capacitor and the AARs, and links all resources and assets with aapt.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res"
pkgs=
for aar in target/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d target/classes
    if [ -d "$d/res" ]; then
        # aapt 1 does not know the <id> tag, and the API-29 framework res lacks API 31's attributes
        rm -rf "$d/res/values-v31"
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
rm -rf target/assets target/gen
mkdir -p target/assets target/gen
cp -r src/main/assets/. $cap/assets/. target/assets
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res -A target/assets \
    -F target/app.ap_ -m -J target/gen \
    --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
