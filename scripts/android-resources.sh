#!/usr/bin/env bash
# Links the app's and the unpacked AARs' resources with Debian's aapt: makes every R class, the resource apk
# that Robolectric reads, and puts each AAR's classes on the class path.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/aars" "$target/classes" "$target/test-classes/com/android/tools"
args=()
packages=()
for file in "$target"/aar-files/*.aar; do
	name=$(basename "$file" .aar)
	if [ ! -d "$target/aars/$name" ]; then
		unzip -qo "$file" -d "$target/aars/$name"
	fi
done
for aar in "$target"/aars/*/; do
	# monitor and espresso-idling-resource come with Robolectric and belong to the tests alone
	case $(basename "$aar") in monitor | espresso-idling-resource) out=$target/test-classes ;; *) out=$target/classes ;; esac
	if [ -f "$aar/classes.jar" ]; then
		(cd "$out" && unzip -qo "$aar/classes.jar")
	fi
	if [ -f "$aar/res/values/values.xml" ]; then
		# aapt 1 rejects <id name="x"/> in values files
		sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$aar/res/values/values.xml"
	fi
	if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && [ "$out" = "$target/classes" ]; then
		args+=(-S "$aar/res")
		packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" -S "$base/src/main/res" "${args[@]}" \
	--auto-add-overlay ${extra:+--extra-packages "$extra"} -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=de.teldatix.android.eyeguidecf
PROPS
