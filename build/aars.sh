#!/usr/bin/env bash
# Puts each aar's classes on the class path and hands its res/ to Debian's aapt, which makes R
# for the app and every library, the resource apk and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(realpath -m "${1:-target}")
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/test-config/com/android/tools
res=()
pkgs=()
for aar in $t/aars/*.aar; do
	d=${aar%.aar}
	if [ ! -d "$d" ]; then
		mkdir -p "$d" && unzip -qo "$aar" -d "$d"
		out=$t/classes
		case "$(basename "$d")" in androidx.test*) out=$t/test-classes ;; esac
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
	fi
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
assets=src/main/assets
mkdir -p $assets
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
	-S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A $assets \
	-I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$assets
android_custom_package=com.velbeRen
PROPS
