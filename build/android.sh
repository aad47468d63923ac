#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar, links the app's resources and theirs with Debian's aapt into target/alimentador.ap_,
# writes the libraries' R classes, and tells Robolectric where the linked resources are.
set -euo pipefail
T=target; GEN=$T/generated-sources/r; X=$T/aar/x
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" $T/classes $T/test-classes/com/android/tools $T/assets
res=(); paquetes=()
for a in $T/aar/test/*.aar; do
  n=$(basename "$a" .aar); d=$X/$n
  unzip -qo "$a" -d "$d"
  # Test-only AARs (androidx.test:monitor…) go to the tests' class path.
  salida=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && salida=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$salida"; done
  [ "$salida" = $T/classes ] || continue
  if [ -d "$d/res" ]; then
    # aapt1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"/d; s# android:lStar="[^"]*"##' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then paquetes+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# The API 29 framework-res that aapt reads has no camera|microphone service types (API 30).
sed 's/ android:foregroundServiceType="camera|microphone"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -J "$GEN" -F $T/alimentador.ap_
# The app's own R is the hand-written src/main/java/com/sollanix/alimentador/R.java.
rm -f "$GEN"/com/sollanix/alimentador/R.java
# core reads ColorStateListItem_android_lStar: same index as the lStar attr that stays.
find "$GEN" -name R.java -exec sed -i -E 's/(public static (final )?int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\3;/' {} +
raiz=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_merged_resources=$raiz/src/main/res
android_merged_assets=$raiz/$T/assets
android_resource_apk=$raiz/$T/alimentador.ap_
android_custom_package=com.sollanix.alimentador
FIN
