#!/bin/sh
# Does for this Maven build what Android's Gradle plugin would: the AARs' classes join the app's
# classes, and Debian's aapt packages the app's res with Capacitor's and each AAR's, writing the
# libraries' R classes and the APK that Robolectric reads (see src/test/resources/com/android/tools).
set -e
capacitor=$1
cd target
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
    mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "../../$aar")
    (cd classes && jar xf "../${aar%.aar}/classes.jar")
done
# Debian's aapt takes no <id> tag in values.
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | tr '\n' :)com.getcapacitor.android
rm -rf assets && mkdir assets && cp -r ../src/main/assets/. "$capacitor/assets/." assets
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res -S "$capacitor/res" \
    $(for res in aar/*/res; do echo "-S $res"; done) \
    -I /usr/share/android-framework-res/framework-res.apk -A assets -F resources.ap_ -J generated-sources/r
# The app's own R is src/main/java/com/renreria/aiosmesh/R.java.
rm generated-sources/r/com/renreria/aiosmesh/R.java
