#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aars, puts their classes on the
# class paths (main ones in target/classes, test-only ones in target/test-classes) and builds the
# resources apk that Robolectric reads (target/resources.ap_) with Debian's aapt, with the R classes
# of the libraries in target/generated-sources/r.
set -euo pipefail
t=target
u=$t/aar
gen=$t/generated-sources/r
rm -rf "$u" "$gen"
mkdir -p "$u" "$gen" "$t/classes" "$t/test-classes"
packages=()
res=()
for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    d=$u/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    [ -d "$d/res" ] || continue
    # This aapt (API 29) reads neither <id name=.../> nor android:lStar nor folders for API 30 and up.
    for dir in "$d"/res/*; do
      v=$(basename "$dir" | sed -n 's/.*-v\([0-9]*\).*/\1/p')
      if [ -n "$v" ] && [ "$v" -ge 30 ]; then rm -rf "$dir"; fi
    done
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is the hand-written src/main/java/com/talratec/fluxvpn/R.java.
rm -f "$gen/com/talratec/fluxvpn/R.java"
