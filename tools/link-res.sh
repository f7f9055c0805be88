#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs Maven fetched into target/aar (their classes onto
# target/classes, their res for linking), links the app's, Capacitor's and the libraries' res with Debian's aapt,
# writes each library package's R into target/generated-sources/r and merges the assets Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/res $T/generated-sources/r
mkdir -p $T/classes $T/aar-x $T/res/assets $T/generated-sources/r
res=() pkgs=(com.getcapacitor.android)
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
  if [ -d "$d/res" ]; then
    # Debian's aapt takes no <id name="x"/> in values: write it as an item
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Debian's framework-res (API 29) lacks newer attrs the libraries declare (android:lStar): android-all 13's table,
# fetched by Maven into target/fw, is given after it
[ -f $T/fw/fw13.zip ] || (cd $T/fw && unzip -q -o android-all-*.jar AndroidManifest.xml resources.arsc && zip -q -0 fw13.zip AndroidManifest.xml resources.arsc && rm -f resources.arsc AndroidManifest.xml)
# neither table names foregroundServiceType remoteMessaging (API 34): aapt links a copy without it; Robolectric reads
# src/main/AndroidManifest.xml itself
sed 's/ android:foregroundServiceType="remoteMessaging"//' src/main/AndroidManifest.xml > $T/res/AndroidManifest.xml
cp -r src/main/assets/. $CAP/assets/. $T/res/assets/
if ! aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 23 --target-sdk-version 34 \
  -M $T/res/AndroidManifest.xml -S src/main/res -S $CAP/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/fw/fw13.zip \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -A $T/res/assets -F $T/res/resources.ap_ > $T/aapt.log 2>&1
then grep -v "^ResourceType W" $T/aapt.log; exit 1; fi
# the app's own R is the first commit's R.java (res/values/public.xml pins its ids)
rm -f $T/generated-sources/r/chat/aster/app/R.java
