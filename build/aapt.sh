#!/bin/bash
# Runs at generate-sources. usage: aapt.sh <target dir> <framework-res.apk>
# Puts the classes.jar of every AAR on the class path (main AARs -> target/classes, test-only ones such as
# androidx.test:monitor -> target/test-classes), then runs aapt once: R.java for the app and each AAR package,
# and the binary resources apk target/resources.ap_ that Robolectric reads.
set -euo pipefail
T=$1; FW=$2; B=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes"
for a in "$T"/aar/*/*.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
# the test scope also lists the main AARs: drop those from aar/test
for d in "$T"/aar/test/*/; do [ -d "$T/aar/main/$(basename "$d")" ] && rm -rf "$d"; done
for j in "$T"/aar/main/*/classes.jar; do unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
for j in "$T"/aar/test/*/classes.jar; do unzip -qo "$j" -d "$T/test-classes" -x 'META-INF/*' 2>/dev/null || true; done
S=(); P=()
for d in "$T"/aar/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=(); [ ${#P[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${P[*]}")")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" "${EXTRA[@]}"
