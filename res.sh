#!/usr/bin/env bash
# Run by the build (generate-sources): installs Capacitor's Android library from npm, puts the
# classes of the AARs and jars that dependency:copy left in target/aar on the class paths, and packs
# the manifest, resources and assets with aapt into the resource apk that Robolectric reads, writing
# the libraries' R classes (the app's own R.java is checked in).
set -e
cd "$(dirname "$0")"
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
npm ci --ignore-scripts --no-audit --no-fund -s
res=() pkgs=com.getcapacitor.android
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  d=${a%.aar} out=$t/classes
  [[ $a == */aar-test/* ]] && out=$t/test-classes
  rm -rf $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ -d $d/res ] && [ $out = $t/classes ] || continue
  # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
  sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' $d/res/values*/*.xml
  res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
for j in $t/aar/*.jar; do unzip -qo $j -d $t/classes; done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" \
  -A $cap/assets -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages $pkgs -F $t/resources.apk
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_resource_apk=$t/resources.apk" android_custom_package=ai.galvelin.app \
  > $t/test-classes/com/android/tools/test_config.properties
