#!/usr/bin/env bash
# System packages the Maven build and its tests need (run once per machine, as root): Debian's aapt
# (aapt1) and the API 29 framework-res.apk it links against, and iproute2 for the network namespaces
# the tests run in, and libpulse0, which the WebRTC library (webrtc-java) loads; gcc and libopus-dev build
# the app's native-lib (src/main/cpp), and the stand-in PC host encodes its screen with x264. Everything
# else comes from Maven.
set -euo pipefail
if command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && command -v ip >/dev/null && [ -e /usr/lib/$(uname -m)-linux-gnu/libpulse.so.0 ] \
    && command -v gcc >/dev/null && [ -f /usr/include/opus/opus.h ] && command -v x264 >/dev/null; then
  exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q --no-install-recommends aapt android-framework-res iproute2 libpulse0 gcc libc6-dev libopus-dev x264
