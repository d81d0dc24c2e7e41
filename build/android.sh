#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven: unpacks the AARs' jars into the class folders,
# compiles the resources with Debian's aapt (the app's own R.java stays hand-written, pinned by
# res/values/public.xml; aapt writes the AARs' R classes), tells Robolectric where they are, and
# builds the llama.cpp stand-in library from stubs/tmllm with gcc.
# Usage: build/android.sh JAVA_HOME   (run from the project root, by Maven's initialize phase)
set -euo pipefail
java_home=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/native"
res=()
for scope in main test; do
  [ -d "$t/aars/$scope" ] || continue
  for a in "$t"/aars/"$scope"/*/*.aar; do
    d="$t/aar/$scope-$(basename "$a" .aar)"
    mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    if [ "$scope" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 reads neither <id name="x"/> in values nor API 31's android:lStar (its framework is API 29).
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' -e '/name="android:lStar"/d' {} +
      res+=(-S "$d/res")
    fi
  done
done
# Debian's aapt links against the API 29 framework, which has no shortService (API 34): its copy
# of the manifest leaves that one attribute out.
sed 's/ android:foregroundServiceType="shortService"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_" -J "$t/generated-sources/aapt" --custom-package com.elrolix.app.aapt \
  --extra-packages androidx.core:androidx.startup:androidx.work:androidx.lifecycle:androidx.room:androidx.sqlite:androidx.arch.core:androidx.profileinstaller:androidx.annotation.experimental:androidx.webkit
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.elrolix.app
CFG
if [ -f stubs/tmllm/tmllm.c ]; then
  inc=$java_home/include
  gcc -O2 -shared -fPIC -I"$inc" -I"$inc/linux" -o "$t/native/libtmllm.so" stubs/tmllm/tmllm.c -lm
fi
