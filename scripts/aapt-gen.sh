#!/bin/sh
# Makes R.java and the binary resources package (resources.ap_) with Debian's aapt, in one run so
# the ids agree. Called by Maven in generate-sources. Args: <basedir> <build directory>
set -eu
BASEDIR=${1:?basedir}
OUT=${2:?build directory}
FRAMEWORK_APK=${FRAMEWORK_APK:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_APK" ]; then
  echo "aapt-gen.sh: needs Debian's aapt and $FRAMEWORK_APK:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

mkdir -p "$OUT/generated-sources/aapt" "$OUT/aapt"
aapt package -f -m \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" \
  -I "$FRAMEWORK_APK" \
  -J "$OUT/generated-sources/aapt" \
  -F "$OUT/aapt/resources.ap_"
