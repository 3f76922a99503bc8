#!/usr/bin/env bash
# Run by Maven (generate-sources). Takes the AARs that maven-dependency-plugin copied to
# target/aars/{main,test}, puts their classes on the classpath (target/classes, target/test-classes),
# compiles app + library resources with aapt (v1) into target/app.ap_ and R.java for the app
# package and every library package, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs Debian packages: apt-get install aapt android-framework-res" >&2; exit 1; }
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
res=(-S src/main/res) pkgs=()
# Resource priority = order of the artifactItems in pom.xml (first wins), so follow that order.
for a in $(sed -n '/<artifactItems>/,/<\/artifactItems>/s/.*<artifactId>\([^<]*\)<\/artifactId><version>\([^<]*\)<.*/\1-\2/p' pom.xml); do
  for kind in main test; do
    f=$T/aars/$kind/$a.aar
    [ -f "$f" ] || continue
    d=$T/aar/$a
    unzip -q -o "$f" -d "$d"
    dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # aapt2-only syntax in library values that aapt v1 rejects (same meaning after the rewrite):
      #  <id name="x"/> -> <item type="id" name="x"/>;  format="..." on android: attrs in styleables;
      #  forward references @id/x in layouts etc. -> @+id/x.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
      res+=(-S "$d/res"); pkgs+=("$(pkg "$d/AndroidManifest.xml")")
    fi
  done
done

# the modules whose R the first commit imports share the app's resources (DESIGN.md, Build)
pkgs+=(privaza.android.baselib ecommerce.plobalapps.shopify privaza.android.ui)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$T/assets
android_custom_package=$(pkg src/main/AndroidManifest.xml)
EOF
