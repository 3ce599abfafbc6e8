#!/bin/bash
# Unpacks the AARs that Maven collected in target/aar/repository (their classes to target/classes,
# androidx.test's to target/test-classes, and the resources of the three that ship them), then
# makes R and the resource APK with Debian's aapt.
# Arguments: the framework-res.apk to link against, the folder for the generated R sources.
set -e
framework_res=$1
r_dir=$2
aar_dir=target/aar
mkdir -p "$aar_dir/res" "$r_dir" target/classes target/test-classes
for aar in $(find "$aar_dir/repository" -name '*.aar' | sort); do
	name=$(basename "$aar" .aar)
	case "$aar" in */androidx/test/*) classes=target/test-classes ;; *) classes=target/classes ;; esac
	rm -rf "$aar_dir/tmp" && mkdir "$aar_dir/tmp"
	unzip -qo "$aar" -d "$aar_dir/tmp"
	if [ -f "$aar_dir/tmp/classes.jar" ]; then unzip -qo "$aar_dir/tmp/classes.jar" -x 'META-INF/*' -d "$classes"; fi
	case "$name" in
		appcompat-v7-*|support-compat-*|coordinatorlayout-*) rm -rf "$aar_dir/res/$name"; cp -r "$aar_dir/tmp/res" "$aar_dir/res/$name" ;;
	esac
done
resources=()
for res in "$aar_dir"/res/*; do resources+=(-S "$res"); done
aapt package -f -m --auto-add-overlay \
	--extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
	-M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
	-I "$framework_res" -J "$r_dir" -F target/toggle3g.ap_
