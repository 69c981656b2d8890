#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks each AAR's classes.jar (test AARs into test-classes),
# builds R and the resource apk with Debian's aapt from src/main/res and the AARs' res/, and writes
# the config that tells Robolectric where the manifest and the apk are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=com.elledex.pos
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  dir=$t/aar/x/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  dest=$t/classes
  case $aar in */aar/test/*) dest=$t/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ "$dest" = "$t/classes" ]; then
    # aapt1 reads neither the short <id name="x"/> nor the API-31 android:lStar attribute.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
# core's colour lists read android:lStar (0x01010647), which the API-29 framework lacks: it is put
# back into ColorStateListItem in id order, shifting the indexes after it.
find "$t/generated-sources/r" -name R.java -exec perl -0pi -e \
  's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f),/$1, 0x01010647,/; s/(ColorStateListItem_alpha = )2;/${1}3;/;
   s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.elledex.pos
CONFIG
