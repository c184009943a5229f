#!/usr/bin/env bash
# Puts each aar's classes on the class path and makes R and resources.ap_ (in the build directory) with Debian's aapt.
set -euo pipefail
t=${1:-target}
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aar/*.aar $t/test-aar/*.aar; do
  [ -e "$a" ] || continue
  d=$t/aar-x/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  case "$a" in $t/aar/*) out=$t/classes ;; *) out=$t/test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ "$out" = $t/classes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
