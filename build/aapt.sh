#!/usr/bin/env bash
# Makes R.java (eu.rallanor and each AAR's own package) and target/app.ap_, the resource package
# that Robolectric loads, with Debian's aapt from src/main/res and the AARs' res/ folders.
set -eu
cd "$(dirname "$0")/.."
target=${1:-target}
out=$target/aar-res
gen=$target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen"
args=(); pkgs=()
while IFS= read -r aar; do
  d="$out/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-6)"
  mkdir -p "$d"
  unzip -qo "$aar" 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || unzip -qo "$aar" AndroidManifest.xml -d "$d"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  # androidx AARs repeat the support library's resources with clashing attribute formats
  case "$aar" in "$target"/aar/androidx/*) continue ;; esac
  [ -d "$d/res" ] && args+=(-S "$d/res")
done < <(find "$target/aar" -name '*.aar' | sort)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'eu.rallanor' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/app.ap_" --extra-packages "$extra"
# the app's own eu/rallanor/Manifest.java holds its permission constants
rm -f "$gen/eu/rallanor/Manifest.java"
