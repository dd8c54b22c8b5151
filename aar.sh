#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path: unpack each AAR that it copied
# to target/aar, put its classes into target/classes, and let Debian's aapt pack the app's and the
# libraries' resources into target/resources.ap_ and write an R class for the app and each library.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/r $t/aar-x
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qqo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name=.../> tag
    find "$d/res" -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name R.java)
