#!/usr/bin/env bash
# Maven has no Android plugin here. This unpacks the AARs that Maven fetched (target/aar-files):
# each classes.jar onto the classpath (main ones into target/classes, test-only ones into
# target/test-classes), and builds the app's resources with Debian's aapt: R for com.dialog.tv and
# for every other package whose R the code uses (the AARs and com.galrezo.nativeplayer), and the
# resource apk that Robolectric reads. Usage: scripts/android-resources.sh <target> <framework-res.apk>
set -euo pipefail
out=$1 framework=$2
# AAR packages whose R classes are in src/main/java: not generated twice
given=" androidx.lifecycle.runtime androidx.lifecycle.viewmodel.savedstate "
args=() pkgs=(com.galrezo.nativeplayer)
for kind in main test; do
  classes=$out/classes; [ $kind = test ] && classes=$out/test-classes
  mkdir -p "$classes"
  for f in "$out/aar-files/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d=$out/aars/$kind/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes"
    [ $kind = test ] && continue
    if [ -d "$d/res" ]; then
      # aapt 1 reads ids declared as <item type="id">, not as the newer <id> tag
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      args+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -s "$d/R.txt" ] && [[ "$given" != *" $p "* ]]; then pkgs+=("$p"); fi
  done
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
