#!/bin/sh
# Android resource step, run by Maven (exec-maven-plugin, phase generate-sources) from ${basedir}.
# Input : target/aar/*.aar (maven-dependency-plugin copy-dependencies), src/main/{AndroidManifest.xml,res,assets}
# Output: <build>/classes       <- classes.jar (+ libs/*.jar) of every AAR, and the compiled R classes
#         target/resources.ap_  (aapt2 link output; Robolectric's android_resource_apk)
#         target/test-classes/com/android/tools/test_config.properties
# Args  : the build directory, the app package, then extra packages that share the app's resources (the base library).
# Needs : aapt2 (apt-get install aapt android-framework-res), unzip, javac.
set -eu
T=$1; APP_PACKAGE=$2; shift 2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29
rm -rf $T/aars $T/r && mkdir -p $T/aars $T/r $T/classes $T/test-classes/com/android/tools
overlays=""; packages="$*"
for aar in $T/aar/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  packages="$packages $(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d/res.flata"
    overlays="$overlays -R $d/res.flata"
  fi
done
aapt2 compile --dir src/main/res -o $T/aars/app-res.flata
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
# shellcheck disable=SC2086
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml $assets \
  $overlays -R $T/aars/app-res.flata --auto-add-overlay \
  --extra-packages "$(echo $packages | tr ' ' '\n' | sort -u | tr '\n' ':' | sed 's/:$//')" \
  --java $T/r -o $T/resources.ap_
javac --release 8 -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PACKAGE
PROPS
