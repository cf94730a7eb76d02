#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to target/aar:
# unpacks each AAR, puts its classes.jar into target/classes (so on the compile and test class path)
# and links all resources with aapt into R.java files and target/resources.ap_ (read by Robolectric).
# Also makes the certificate of the HTTPS stand-in (stubs/java/stubs/TunelHttps.java), which the tests trust.
set -e
S=(-S src/main/res); P=()
for a in target/aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d target/classes
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    S+=(-S $d/res); p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
    [ $p = androidx.core ] || P+=($p)   # androidx.core.R is checked in: src/main/java/androidx/core/R.java
  fi
done
mkdir -p target/generated-sources/r
[ -f target/nube.p12 ] || keytool -genkeypair -keystore target/nube.p12 -storetype PKCS12 -storepass servidor-nube \
  -alias nube -keyalg RSA -validity 3650 -dname CN=www.riego-cloud.example -ext SAN=dns:www.riego-cloud.example
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages $(IFS=:; echo "${P[*]}") -F target/resources.ap_
