#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes onto the class paths, res into a
# folder each), then links src/main/res with them through Debian's aapt into target/resources.ap_
# and writes the AARs' R classes.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-res $t/generated-sources/aapt
mkdir -p $t/classes $t/test-classes $t/aar-res $t/generated-sources/aapt
pkgs=(); res=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar-res/$n
  mkdir -p $d
  unzip -qo "$a" classes.jar AndroidManifest.xml 'res/*' -d $d 2>/dev/null || true
  case $n in monitor-*|espresso-idling-resource-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  [ $out = $t/classes ] || continue
  pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  if [ -d $d/res ]; then
    # aapt v10 rejects <id name="x"/> in values files.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S $d/res)
  fi
done
# aapt v10 knows API 29 attribute values only, so it links a copy without the service types.
mkdir -p $t/aapt
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
  --custom-package "${pkgs[0]}" --extra-packages "$extra" -F $t/resources.ap_
