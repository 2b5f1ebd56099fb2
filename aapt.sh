#!/bin/sh
# Run by exec-maven-plugin (generate-sources). Unpacks every AAR that maven-dependency-plugin
# copied to target/aar, puts its jars' classes into target/classes (so compile and test see them),
# has aapt build the R classes of the app and of every AAR package plus a binary resource APK,
# and tells Robolectric where they are.
set -e
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=$PWD/target; S=; P=
rm -rf $T/aar-x $T/r; mkdir -p $T/r $T/classes $T/test-classes/com/android/tools
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar); mkdir -p $d; (cd $d && jar xf $a)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $T/classes && jar xf $j); done
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $T/r -F $T/res.apk
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.application.bmc.herbionofflineplanner\n' \
  $PWD/src/main/AndroidManifest.xml $T/res.apk > $T/test-classes/com/android/tools/test_config.properties
