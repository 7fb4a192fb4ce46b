#!/usr/bin/env bash
# Run by Maven in generate-sources with the build directory as $1.
# - aapt makes R and the resource package from src/main; Robolectric finds them through
#   com/android/tools/test_config.properties.
# - Each AAR's classes.jar is unpacked into the classes folder, where javac and the tests find it.
# - gcc makes the empty stand-in for the native library bbbdraw1.3.
set -euo pipefail
target=$(realpath "$1")
main=$(realpath src/main)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/generated-sources/aapt" "$target/classes" "$target/test-classes/com/android/tools" "$target/native"
aapt package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" -S "$main/res" -I "$framework" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.flutter_lantalix_pen
PROPS

for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  work=$(mktemp -d)
  (cd "$work" && jar xf "$aar" classes.jar && cd "$target/classes" && jar xf "$work/classes.jar")
  rm -rf "$work"
done
rm -rf "$target/classes/META-INF"

gcc -shared -fPIC -o "$target/native/libbbbdraw1.3.so" stubs/native/bbbdraw.c
