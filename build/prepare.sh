#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run in generate-sources (see pom.xml):
# unpack the AARs copied by maven-dependency-plugin into the class paths, link the resources
# with Debian's aapt (R.java + the resource APK Robolectric reads), generate the AIDL interface,
# and make the stand-in backend's TLS trust store and APK files.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/generated-sources/aidl
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/aidl $T/backend

# Classes of each AAR: runtime ones into target/classes, test-only ones into target/test-classes.
unpack() { # $1 = folder of .aar files, $2 = class output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    jars=$(ls "$dir"/classes.jar "$dir"/libs/*.jar 2>/dev/null || true)
    for jar in $jars; do
      case "$dir" in
        *refresh-*) java -cp "$(ls $T/tools/*.jar | tr '\n' ':')" build/Jetify.java "$jar" "$2" ;;
        *) unzip -q -o "$jar" -d "$2" ;;
      esac
    done
  done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

# aapt v1 rejects the <id name="x"/> short form some AARs use.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +

# Link the app's resources first, then each library's; every library with resources gets its R.
res_args=() packages=()
for dir in $T/aar/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ] && [[ "$dir" != $T/aar/monitor* && "$dir" != $T/aar/espresso* ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -I $FRAMEWORK \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_

aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl \
  src/main/aidl/com/norvera/videocall/aidl/IMyAidlInterface.aidl

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.norvera.videocall
PROPS

# The stand-in backend's certificate for the app's https host, and the JVM's trust store for it.
B=$T/backend
if [ ! -f $B/trust.p12 ]; then
  keytool -genkeypair -keystore $B/server.p12 -storetype PKCS12 -storepass backend -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
    -ext SAN=dns:service.example,dns:videocall.example,dns:server.example,dns:edu.example >/dev/null 2>&1
  keytool -exportcert -keystore $B/server.p12 -storepass backend -alias server -file $B/server.crt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $B/trust.p12 -storetype PKCS12 -storepass backend \
    -alias server -file $B/server.crt >/dev/null 2>&1
fi

# The APKs the backend offers as updates: this app's package and another one, both signed.
apk() { # $1 = package, $2 = versionCode, $3 = output
  mkdir -p $B/$1
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="%s.0"/>\n' "$1" "$2" "$2" > $B/$1/AndroidManifest.xml
  aapt package -f -I $FRAMEWORK -M $B/$1/AndroidManifest.xml -F $B/$1/unsigned.apk
  apksigner sign --ks $B/server.p12 --ks-pass pass:backend --ks-key-alias server --v4-signing-enabled false --in $B/$1/unsigned.apk --out "$3"
}
apk com.norvera.videocall 2 $B/videocall-2.apk
apk com.norvera.other 2 $B/other-2.apk
