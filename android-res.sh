#!/bin/bash
# Build step (run by Maven): puts the AARs' classes in target/classes, links their resources and ours with
# Debian's aapt2 into one APK with R classes for every package, and tells Robolectric where they are.
set -e
t=target
mkdir -p $t/res $t/r $t/classes/com/android/tools
pk=
for f in $t/aar/*.aar; do
  a=${f%.aar}; unzip -qo $f -d $a
  [ -f $a/classes.jar ] && unzip -qo $a/classes.jar -d $t/classes
  [ -d $a/res ] && aapt2 compile --dir $a/res -o $t/res/${a##*/}.zip && res="$res -R $t/res/${a##*/}.zip"
  pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)
done
aapt2 compile --dir src/main/res -o $t/app-res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay $t/app-res.zip $res --java $t/r --extra-packages ${pk#:} -o $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=matrix.mobile.plugin.view\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/classes/com/android/tools/test_config.properties
