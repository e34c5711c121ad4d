# Puts the AndroidX AARs (and jars) on the class path and builds R with aapt. Their POMs use exact-version ranges
# and type-less AAR references that Maven can't resolve, so each is fetched alone, without its dependencies.
set -e
mkdir -p target && cd target
v=1.7.6 l=2.8.7
main=(activity:activity{,-ktx,-compose}:1.9.3 annotation:annotation-jvm:1.8.1:jar annotation:annotation-experimental:1.4.1
  arch.core:core-common:2.2.0:jar arch.core:core-runtime:2.2.0 autofill:autofill:1.0.0 collection:collection-jvm:1.4.4:jar
  compose.animation:animation{,-core}-android:$v compose.foundation:foundation{,-layout}-android:$v
  compose.material:material-ripple-android:$v compose.material:material-icons-core-android:1.6.0
  compose.material3:material3-android:1.3.1 compose.runtime:runtime{,-saveable}-android:$v
  compose.ui:ui-{,geometry-,graphics-,text-,unit-,util-}android:$v core:core{,-ktx}:1.13.1
  customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.3.0 graphics:graphics-path:1.0.1
  lifecycle:lifecycle-common-jvm:$l:jar lifecycle:lifecycle-{livedata-core,process,viewmodel-ktx,viewmodel-savedstate}:$l
  lifecycle:lifecycle-{runtime,runtime-compose,runtime-ktx,viewmodel}-android:$l profileinstaller:profileinstaller:1.3.1
  savedstate:savedstate{,-ktx}:1.2.1 startup:startup-runtime:1.1.1 tracing:tracing:1.1.0 versionedparcelable:versionedparcelable:1.1.1)
test=(compose.ui:ui-test{,-junit4}-android:$v test:core:1.7.0 test:monitor:1.8.0 test:runner:1.7.0 test.ext:junit:1.3.0
  test.espresso:espresso-{core,idling-resource}:3.7.0 test.services:storage:1.6.0)
for k in main test; do
  declare -n list=$k
  { echo "<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>$k</artifactId><version>1</version><dependencies>"
    for a in "${list[@]}"; do
      IFS=: read g n r t <<< "$a"
      echo "<dependency><groupId>androidx.$g</groupId><artifactId>$n</artifactId><version>$r</version><type>${t:-aar}</type>
        <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo "</dependencies></project>"; } > $k.xml
  mvn -q -f $k.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=deps/$k
done
rm -rf aar gen && mkdir -p aar gen classes test-classes/com/android/tools
S=() P=()
for f in deps/*/*; do
  n=$(basename "${f%.*}") o=classes
  [[ $f == deps/test/* ]] && o=test-classes
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $o; continue; fi
  unzip -qo "$f" -d aar/$n
  for j in aar/$n/classes.jar aar/$n/libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -d $o; done
  if [[ -s aar/$n/R.txt && -d aar/$n/res ]]; then
    find aar/$n/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /name="android:lStar"/d' {} +
    S+=(-S aar/$n/res) P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/$n/AndroidManifest.xml))
  fi
done
M=../src/main/AndroidManifest.xml
# Debian's aapt (API 29) knows no camera or microphone service type: it gets the manifest without it.
sed 's/ android:foregroundServiceType="[^"]*"//' $M > aar/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${P[*]}")" -M aar/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
javac -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=id.web.aerostream.mobile\n' \
  "$(realpath $M)" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
