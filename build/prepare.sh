#!/usr/bin/env bash
# Run by Maven in generate-sources with the build directory as $1.
# - Each AAR's classes.jar is unpacked into the classes folder, where javac and the tests find it.
# - aapt makes R and the resource package from src/main and each AAR's res/, with R for the AARs'
#   packages (androidx.recyclerview, androidx.core) as well; Robolectric finds them through
#   com/android/tools/test_config.properties.
# - gcc makes the empty stand-in for the native library bbbdraw1.3.
set -euo pipefail
target=$(realpath "$1")
main=$(realpath src/main)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/generated-sources/aapt" "$target/classes" "$target/test-classes/com/android/tools" "$target/native"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.flutter_lantalix_pen
PROPS

res=(-S "$main/res")
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  work="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$work" && mkdir -p "$work"
  (cd "$work" && jar xf "$aar" classes.jar res && cd "$target/classes" && jar xf "$work/classes.jar")
  if [ -d "$work/res" ]; then res+=(-S "$work/res"); fi
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.recyclerview:androidx.core \
  -M "$main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
rm -rf "$target/classes/META-INF"

gcc -shared -fPIC -o "$target/native/libbbbdraw1.3.so" stubs/native/bbbdraw.c
