#!/usr/bin/env bash
# Puts each aar's classes on the class path and makes R and resources.ap_ (in the build directory) with Debian's aapt.
set -euo pipefail
build=${1:-target}
rm -rf $build/aar-x && mkdir -p $build/aar-x $build/classes $build/test-classes $build/generated-sources/r
res=() pkgs=()
for aar in $build/aar/*.aar $build/test-aar/*.aar; do
  [ -e "$aar" ] || continue
  dir=$build/aar-x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$dir"
  case "$aar" in $build/aar/*) out=$build/classes ;; *) out=$build/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ "$out" = $build/classes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $build/generated-sources/r -F $build/resources.ap_
