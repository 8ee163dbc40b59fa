#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the Android libraries (aar) that Maven copied to
# target/aars, puts their classes into target/classes, compiles the resources with Debian's aapt
# into target/resources.ap_ and the R classes, and builds the engine stand-in's JNI library.
# Usage: prepare-android.sh <target dir> <java home>
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
# Packages whose R class is committed in src/main/java and so must not be generated.
committed_r="androidx.cardview de.galvodor.gesture de.galvodor.trainer.cordova"

unpacked=$target/aar
rm -rf "$unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/native" "$target/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=de.galvodor.gesture.common
for aar in "$target"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads older resource syntax only.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/(<attr name="android:[^"]*")\s+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
      -e 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
    package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case " $committed_r " in
      *" $package "*) ;;
      *) packages="$packages:$package" ;;
    esac
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
# The tests' resources also hold the test assets.
aapt package -f --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -A "$base/src/test/assets" -F "$target/test-resources.ap_"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libgalvodor-gesture-sdk.so" "$base"/stubs/native/*.c
