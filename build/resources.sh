#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (BUILD.md): unpacks the aars, puts their classes
# on the classpath, makes R.java and target/resources.ap_, tells Robolectric where they are, and makes
# the key pair of the stub servers' HTTPS.
# Usage: bash build/resources.sh <framework-res.apk>
set -euo pipefail
top=$(pwd); t=$top/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pkgs=()
for scope in main test; do
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
    dir=$t/aar/x/$name; rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qq -o "$jar" -d "$out"
    done
    [ "$scope" = main ] && [ -d "$dir/res" ] || continue
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
  -A src/main/assets -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
# the key pair of the stub servers' HTTPS (stubs/), which the tests trust
[ -e "$t/stub-tls.p12" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=www.app-backend.example -ext SAN=dns:www.app-backend.example \
  -keystore "$t/stub-tls.p12" -storetype PKCS12 -storepass stubstub -noprompt 2>/dev/null
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=it.rentalix.rentalix
PROPS
