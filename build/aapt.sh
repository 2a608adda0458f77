#!/usr/bin/env bash
set -euo pipefail
base=$1 target=$2 aarlist=$3 testout=$4
fw=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
work=$target/aapt gen=$target/generated-sources/r
rm -rf "$work/aars" "$work/ids-res" "$gen"; mkdir -p "$work/aars" "$gen" "$testout/com/android/tools"

pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
own_pkg=$(pkg_of "$manifest")
args=(); pkgs=()
[ -d "$base/src/main/res" ] && args+=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
n=0
IFS=: read -r -a aars < <(tr -d '\n' < "$aarlist"; echo)
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  n=$((n+1)); d=$work/aars/$(printf %03d $n)-$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$d" 2>/dev/null || true   # exit 11 = some pattern absent
  if [ -d "$d/res" ]; then
    # aapt 1 vs. AARs built by aapt2: <id name=".."/> is unknown, and a format on an android: attr re-defines it
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' \
      -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # <macro> (aapt2 only, material >= 1.7): inline every @macro/x, then drop the definitions
    if grep -rqs '<macro name=' "$d/res"; then
      grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$d/res" \
        | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s~@macro/\1([^A-Za-z0-9_.])~\2\\1~g#' > "$d/macros.sed"
      find "$d/res" -name '*.xml' -exec sed -i -E -f "$d/macros.sed" -f "$d/macros.sed" -e '/<macro name=/d' {} +
    fi
    args+=(-S "$d/res")
  fi
  p=$(pkg_of "$d/AndroidManifest.xml")
  if [ -s "$d/R.txt" ] && [ -n "$p" ] && [ "$p" != "$own_pkg" ]; then pkgs+=("$p"); fi
done
# aapt 1 rejects @id/x before the @+id/x that creates it (aapt2 does not): declare every @+id up front
ids=$work/ids-res/values; mkdir -p "$ids"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i=1; i<${#args[@]}; i+=2)); do [ "${args[i-1]}" = -S ] && grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${args[i]}" || true; done \
    | sort -u | sed 's#@+id/\(.*\)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$ids/ids.xml"
# attrs that appear only format-less inside <declare-styleable> (old AARs, e.g. design 28.0.0): aapt 1 needs a definition
{ for ((i=1; i<${#args[@]}; i+=2)); do [ "${args[i-1]}" = -S ] && grep -rhoE '<attr [^>]*>' "${args[i]}" --include='*.xml' || true; done; } > "$work/attr-tags.txt"
grep -vE 'name="android:' "$work/attr-tags.txt" | grep -E 'format=|[^/]>$' | sed -E 's/.*name="([^"]+)".*/\1/' | sort -u > "$work/attrs-defined.txt"
grep -vE 'name="android:|format=' "$work/attr-tags.txt" | grep -E '/>$' | sed -E 's/.*name="([^"]+)".*/\1/' | sort -u > "$work/attrs-used.txt"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  comm -23 "$work/attrs-used.txt" "$work/attrs-defined.txt" | sed 's#.*#  <attr name="&"/>#'
  echo '</resources>'; } > "$ids/attrs.xml"
args+=(-S "$work/ids-res")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${args[@]}" -I "$fw" \
  -J "$gen" ${extra:+--extra-packages "$extra"} \
  -F "$work/resources.ap_"
set +x
cat > "$testout/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$work/resources.ap_
android_custom_package=$own_pkg
PROPS
