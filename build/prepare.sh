#!/usr/bin/env bash
# Unpacks the AARs, makes R with Debian's aapt, writes Robolectric's test config and kotlinc's argument file.
set -euo pipefail
ext_jar="$2"
t="$1"
export T="$t"
mkdir -p $t/aar-x $t/aar-classes $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
python3 - <<'PY'
import glob, os, re, zipfile
T = os.environ['T']
res, pkgs = [], []
for aar in sorted(glob.glob(T + '/aar/*.aar')):
    d = T + '/aar-x/' + os.path.basename(aar)[:-4]
    fresh = not os.path.exists(d)
    if fresh:
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
    for jar in [d + '/classes.jar'] + glob.glob(d + '/libs/*.jar'):
        if fresh and os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                j.extractall(T + '/aar-classes', [n for n in j.namelist() if not n.endswith('.kotlin_module')])
    pkg = re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1)
    rtxt = d + '/R.txt'
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and pkg not in pkgs:
        pkgs.append(pkg)
    # AndroidX res clashes with the support library's in aapt: its R classes are made from the merged res instead
    if os.path.isdir(d + '/res') and not pkg.startswith('androidx.'):
        res.append(d + '/res')
open(T + '/aar.res', 'w').write(''.join(r + '\n' for r in res))
open(T + '/aar.packages', 'w').write(':'.join(pkgs))
cp = open(T + '/main.classpath').read().strip().split(os.pathsep)
out = []
for p in cp:
    if 'android-all' in p and not os.path.exists(T + '/android-all-nokm.jar'):
        # android-all carries Kotlin 1.9 module metadata that kotlinc 1.7 refuses
        with zipfile.ZipFile(p) as src, zipfile.ZipFile(T + '/android-all-nokm.jar', 'w') as dst:
            for i in src.infolist():
                if not i.filename.endswith('.kotlin_module'):
                    dst.writestr(i, src.read(i))
    if 'android-all' in p:
        p = T + '/android-all-nokm.jar'
    out.append(os.path.abspath(p))
out.append(os.path.abspath(T + '/aar-classes'))
open(T + '/kotlin.classpath', 'w').write(os.pathsep.join(out))
PY
res_args=(-S src/main/res)
while read -r r; do [ -n "$r" ] && res_args+=(-S "$r"); done < $t/aar.res
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(cat $t/aar.packages)" \
  -J $t/generated-sources/r -F $t/resources.ap_
here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$here/src/main/assets
android_custom_package=com.app.gdca
P
cat > $t/kotlinc.args <<A
-no-stdlib
-no-reflect
-jvm-target
1.8
-Xnullability-annotations=@android.annotation:warn
-Xnullability-annotations=@androidx.annotation:ignore
-Xplugin=$ext_jar
-P
plugin:org.jetbrains.kotlin.android:package=com.app.gdca
-P
"plugin:org.jetbrains.kotlin.android:variant=main;$here/src/main/res"
-cp
"$(cat $t/kotlin.classpath)"
-d
$t/classes
$here/src/main/java
$here/stubs/java
$t/generated-sources/r
A
