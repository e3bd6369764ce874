#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the AndroidX/Material AARs that Maven copied to target/aar-files,
# puts their classes on the class path, and runs Debian's aapt to make R (app and library packages) and the
# resource package that Robolectric loads (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$A" $T/classes $T/generated-sources/aapt $T/test-classes/com/android/tools
res=()
pkgs=()
for f in $T/aar-files/*.aar; do
	d=$A/$(basename "$f" .aar)
	if [ ! -e "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
		rm -rf "$d"
		unzip -q -o "$f" -d "$d"
		for j in "$d/classes.jar" "$d"/libs/*.jar; do
			if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
		done
		if [ -d "$d/res" ]; then
			# aapt v1 does not take what newer aapt2 accepts: rewrite those few forms.
			find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
				-e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' \
				-e '/<attr[^>]*name="android:/s# format="[^"]*"##g' {} +
			find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
		fi
		touch "$d/.done"
	fi
	[ -d "$d/res" ] && res+=(-S "$d/res")
	if [ -s "$d/R.txt" ]; then
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
done
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${app_res[@]}" "${res[@]}" \
	-I "$FRAMEWORK" -J $T/generated-sources/aapt -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.beltatix.phonerset
PROPS
