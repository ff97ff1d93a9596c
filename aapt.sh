#!/bin/bash
# Maven's generate-sources step (no Android SDK here): puts each AAR's classes on the class path
# (test-only ones on the test class path) and links every resource with Debian's aapt into
# target/resources.ap_, with an R class for each library package in target/gen.
set -e
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aars $t/gen $t/fw && mkdir -p $t/aars $t/gen $t/classes $t/test-classes
# aapt can't read android-all 15: link against API 34's framework resources.
unzip -qo $t/fw.jar resources.arsc AndroidManifest.xml -d $t/fw
(cd $t/fw && zip -q0 ../fw.apk resources.arsc AndroidManifest.xml)
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for a in $t/aar-test/*.aar; do
  n=$(basename $a .aar) d=$t/aars/$n out=$t/classes
  [ -e $t/aar/$n.aar ] || out=$t/test-classes
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -e $j ] || unzip -qo $j -d $out; done
  [ $out = $t/classes ] || continue
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ ! -d $d/res ] || res+=(-S $d/res)
  [ ! -f $d/res/values/values.xml ] || sed -i 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' $d/res/values/values.xml
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $t/fw.apk \
  "${res[@]}" -A $cap/assets --extra-packages $pkgs -J $t/gen -F $t/resources.ap_
# The app's own R.java, with its fixed numbers, is in src/main/java.
rm $t/gen/nz/dradavia/app/R.java
