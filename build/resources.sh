#!/usr/bin/env bash
# Does for this Maven build what Gradle's Android plugin would: takes the classes and res out of
# the AARs that maven-dependency-plugin copied to target/aars, and compiles the app's, Capacitor's
# and the AARs' resources with Debian's aapt into the resource APK that Robolectric reads, with
# the R classes of Capacitor and of the AARs. The app's own R and androidx.viewpager's R are the
# checked-in ones, so theirs are not generated.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets" "$t/lstar"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes" "$t/assets" "$t/lstar/res/values"

res=(-S src/main/res -S "$cap/res")   # the first -S wins, so the app's styles come first
pkgs=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$t/aar/$name"
  unzip -qo "$aar" -d "$d"
  case $name in
    app-testing-*|monitor-*|espresso-idling-resource-*) out="$t/test-classes"; test_only=1 ;;
    *) out="$t/classes"; test_only= ;;
  esac
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do unzip -qo "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1; done
  [[ -n $test_only || ! -d $d/res ]] && continue
  # aapt 10 does not take the <id name="x"/> shorthand.
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [[ -s $d/R.txt && $pkg != androidx.viewpager ]]; then pkgs+=":$pkg"; fi
done

# core declares android:lStar, which Debian's framework-res (API 29) lacks: a one-attribute
# framework package gives it its public id.
cat > "$t/lstar/AndroidManifest.xml" <<'XML'
<manifest package="android"/>
XML
cat > "$t/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk" 2>"$t/aapt.log" ||
  { cat "$t/aapt.log"; exit 1; }

cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I "$framework" -I "$t/lstar/lstar.apk" "${res[@]}" -A "$t/assets" \
  --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>"$t/aapt.log" ||
  { cat "$t/aapt.log"; exit 1; }   # on success it warns only of the lStar package's gap
rm "$t/generated-sources/r/cloud/fenrevan/evds/R.java"
