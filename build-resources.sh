#!/usr/bin/env bash
# Build step run by Maven (antrun): unpacks the AARs that the dependency plugin copied to
# target/aar, puts their classes on the class path, and has Debian's aapt build the resource
# package and the R classes of Capacitor and of each library from the app's, Capacitor's and
# the AARs' resources. Usage: build-resources.sh <Capacitor's src/main>
set -e
cap=$1 t=target
res=(-S src/main/res -S "$cap/res") pk=()
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
for f in $t/aar/*.aar $t/aar/test/*.aar; do
  d=${f%.aar} out=$t/classes
  [[ $f == */test/* ]] && out=$t/test-classes
  rm -rf "$d"; unzip -q -o "$f" -d "$d"; unzip -q -o "$d/classes.jar" -d $out -x 'META-INF/*'
  if [[ $out == $t/classes && -n $(ls "$d/res" 2>/dev/null) ]]; then
    # aapt v1 takes ids only in the <item type="id"> form.
    sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml
    res+=(-S "$d/res") pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
cp -r "$cap/assets/." src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.alrerex.radiomasr\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
