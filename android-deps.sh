#!/usr/bin/env bash
# Called by the pom at initialize: fetches deps.txt (group:artifact:version:type:scope, no transitive
# dependencies), unpacks the jars and AARs' classes into target/classes (compile) or target/test-classes
# (test), makes the AARs' R classes and the resource apk with aapt, and tells Robolectric where they are.
set -euo pipefail
T=$PWD/target; [ -e "$T/android-deps.ok" ] && exit 0
mkdir -p "$T/deps/x" "$T/res" "$T/r" "$T/test-classes/com/android/tools"
{ echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>d</groupId><artifactId>d</artifactId><version>1</version><dependencies>'
  grep -v '^#' deps.txt | while IFS=: read -r g a v t s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><scope>$s</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; echo '</dependencies></project>'; } > "$T/deps/pom.xml"
mvn -B -q -f "$T/deps/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$T/deps/lib"
S=(); P=()
for f in "$T"/deps/lib/*/*; do
  case $f in */test/*) dest=$T/test-classes;; *) dest=$T/classes;; esac
  jars=("$f")
  if [[ $f == *.aar ]]; then
    x=$T/deps/x/$(basename "$f" .aar); unzip -q -o "$f" -d "$x"; jars=("$x"/classes.jar "$x"/libs/*.jar)
    if [ -d "$x/res" ] && [[ $dest == */classes ]]; then
      S+=(-S "$T/res/${#S[@]}"); cp -r "$x/res" "${S[-1]}"
      P+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  fi
  for j in "${jars[@]}"; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest" -x module-info.class 'META-INF/versions/*' 2>/dev/null; done
done
# aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar.
find "$T/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' -e 's/<attr name="android:lStar" *\/>//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${S[@]}" -J "$T/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${P[*]}")"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=store.tastyplay.gaugedesk\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
touch "$T/android-deps.ok"
