#!/usr/bin/env bash
# Debian packages the Android build needs (run once per machine, as root).
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq aapt android-framework-res unzip >/dev/null
aapt version
ls -l /usr/share/android-framework-res/framework-res.apk
