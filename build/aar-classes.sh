#!/usr/bin/env bash
set -euo pipefail
list=$1 out=$2
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
mkdir -p "$out"
IFS=: read -r -a aars < <(tr -d '\n' < "$list"; echo)
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  rm -rf "${tmp:?}"/*
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || [ $? -eq 11 ]   # 11: no libs/ in this AAR
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
done
# no jar manifest, signatures or module descriptors from the AARs in the merged jar
rm -f "$out"/META-INF/MANIFEST.MF "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA "$out"/module-info.class
[ -d "$out/META-INF/versions" ] && find "$out/META-INF/versions" -name module-info.class -delete
exit 0
