#!/usr/bin/env bash
# Unpacks the AARs and jars that the dependency plugin copied to target/libs onto the class path
# (target/classes), then builds the resources with Debian's aapt: R classes, the resource table
# and Robolectric's test_config.properties. Run by Maven in generate-sources; $1 is Capacitor's
# src/main folder.
set -euo pipefail
capacitor=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/ext/res/values

res=() packages=com.getcapacitor.android
for lib in $t/libs/*; do
    name=$(basename "$lib" .aar)
    if [[ $lib == *.jar ]]; then
        unzip -qo "$lib" -d $t/classes
        continue
    fi
    unzip -qo "$lib" -d $t/aar/$name
    for jar in $t/aar/$name/classes.jar $t/aar/$name/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d $t/aar/$name/res ]; then
        # aapt v1 knows <item type="id"/>, not aapt2's <id/>.
        find $t/aar/$name/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S $t/aar/$name/res)
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -1)
    if [ -s $t/aar/$name/R.txt ] && [ "$package" != androidx.viewpager ]; then
        packages+=:$package
    fi
done

# A module descriptor would make javac take target/classes for a module.
find $t/classes -name module-info.class -delete

# framework-res.apk is API 29: the API 31 attributes that AndroidX uses get a package of their
# own, with their public ids.
echo '<manifest package="android"/>' > $t/ext/AndroidManifest.xml
{
    echo '<resources>'
    for attr in lStar:0647 windowSplashScreenBackground:062c windowSplashScreenAnimatedIcon:062d \
        windowSplashScreenAnimationDuration:062e windowSplashScreenBrandingImage:062f \
        windowSplashScreenIconBackgroundColor:0630; do
        echo "<attr name=\"${attr%:*}\"/><public type=\"attr\" name=\"${attr%:*}\" id=\"0x0101${attr#*:}\"/>"
    done
    # API 29's foregroundServiceType lacks the microphone flag (API 30).
    echo '<attr name="foregroundServiceType"><flag name="microphone" value="0x80"/></attr>'
    echo '<public type="attr" name="foregroundServiceType" id="0x01010599"/>'
    echo '</resources>'
} > $t/ext/res/values/attrs.xml
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M $t/ext/AndroidManifest.xml -S $t/ext/res -F $t/ext.apk

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$capacitor/res" "${res[@]}" -A "$capacitor/assets" \
    -I $t/ext.apk -I $framework -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages $packages

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$capacitor/assets
android_custom_package=app.braretia.runtime
PROPS
