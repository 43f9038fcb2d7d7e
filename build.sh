#!/usr/bin/env bash
# Run by Maven (generate-sources), with the target folder and the stand-in server's classpath:
# unpacks the .aar files onto the classpath, compiles the app's and the aars' resources with
# Debian's aapt into R and an apk for Robolectric, makes the stand-in server's certificate for
# the host names in stubs/server/hosts, and compiles the stand-in server.
set -e
t=$1
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/server"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    out=$t/classes
    [[ $d == */monitor-* || $d == */espresso-* ]] && out=$t/test-classes
    (cd "$out" && jar xf "$d/classes.jar" && rm -rf META-INF)
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calberia.extracking
END
if [ ! -f "$t/trust.p12" ]; then
    san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (i > 2 ? "," : ""), $i}' stubs/server/hosts)
    keytool -genkeypair -keystore "$t/server.p12" -storetype PKCS12 -storepass changeit -alias server \
        -keyalg RSA -dname CN=api.carrier.example -ext "SAN=$san" -validity 3650
    keytool -exportcert -keystore "$t/server.p12" -storepass changeit -alias server -file "$t/server.crt"
    keytool -importcert -noprompt -keystore "$t/trust.p12" -storetype PKCS12 -storepass changeit \
        -alias server -file "$t/server.crt"
fi
if ls stubs/server/*.java >/dev/null 2>&1; then
    javac -cp "$2" -d "$t/server" stubs/server/*.java
fi
