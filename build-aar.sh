#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after maven-dependency-plugin has copied the AARs into
# target/aar/main and target/aar/test. Unpacks their classes into target/classes and
# target/test-classes, since Maven puts no AAR on a class path, and makes R with Debian's aapt from
# src/main/res and the AARs' res folders, with target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/target"
res=() pkgs=()
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  for aar in aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d $out -x 'META-INF/*'
    done
    if [ $kind = main ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    fi
  done
done
# aapt 10 rejects two aapt2-only spellings in these AARs: <id name=.../> and a format on an android: attr.
find aar/main -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name=#<item type="id" name=#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
