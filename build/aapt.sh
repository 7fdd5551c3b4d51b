#!/usr/bin/env bash
# Run by exec-maven-plugin (phase generate-sources) right after maven-dependency-plugin
# has copied the AAR files to target/aar/main/*.aar (compile+runtime scope) and
# target/aar/test/*.aar (test scope, e.g. androidx.test:monitor).
#   1. unzip each AAR to target/aar/<scope>/<artifactId>-<version>/ and rewrite the
#      aapt2-only shorthand <id name="x"/> to <item type="id" name="x"/> (aapt v1 syntax)
#   2. classes.jar (+ libs/*.jar) of main AARs -> target/classes,
#      of test AARs -> target/test-classes   (that is how AAR code reaches the class path)
#   3. one aapt v1 run: R.java for com.miredex.freevpns and for every AAR package
#      (--extra-packages) + the resources apk Robolectric loads (android_resource_apk)
set -euo pipefail
BASE=$1          # ${project.basedir}
OUT=$2           # ${project.build.directory}
FW=$3            # framework-res.apk (Debian android-framework-res, API 29)
APP_PKG=com.miredex.freevpns

GEN=$OUT/generated-sources/aapt
APK=$OUT/aapt/resources.ap_
mkdir -p "$OUT/classes" "$OUT/test-classes" "$GEN" "$(dirname "$APK")"

for scope in main test; do
  dest=$OUT/classes; [ $scope = test ] && dest=$OUT/test-classes
  for f in "$OUT/aar/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # android:lStar (API 31) is unknown to API 29's framework-res: a local attr keeps the
      # styleable index that core's code reads (R.styleable.ColorStateListItem_android_lStar)
      find "$d/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$dest" && jar xf "$jar")
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
done

# -S order = precedence: the app's res first, then each main-scope AAR's res/.
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for f in "$OUT"/aar/main/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "${GEN:?}"/* "$APK"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${RES_ARGS[@]}" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$APK"
