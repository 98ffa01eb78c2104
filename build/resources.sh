#!/bin/bash
# Run by the pom before compiling: unpacks the AARs, puts their classes in target/classes, makes R.java and
# target/resources.apk with Debian's aapt, and writes the test_config.properties that Robolectric reads.
set -e
out=target; gen=$out/generated-sources/r; config=$out/test-classes/com/android/tools
mkdir -p $out/aar $out/classes $gen $config
res=()
for aar in $(tr ':' ' ' < $out/aars.txt); do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
  [ -d "$dir/res" ] || continue
  # aapt1 wants <item type="id" name="x"/> where aapt2 takes <id name="x"/>
  find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $out/resources.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.savedstate:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.core
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$out/resources.apk" > $config/test_config.properties
