#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of the unpacked AARs into target/classes,
# with PagerSlidingTabStrip moved from the support library's ViewPager to androidx, and
# compiles src/main/res with the AARs' resources into R sources and target/res.ap_ with Debian's aapt.
set -euo pipefail
aar=target/aar
mkdir -p target/classes target/generated-sources/r
for file in $aar/*.aar; do
    rm -rf "${file%.aar}" && unzip -q -o "$file" -d "${file%.aar}"
done
java -cp target/asm/asm-9.7.1.jar:target/asm/asm-commons-9.7.1.jar build/Remap.java \
    $aar/pagerslidingtabstrip/classes.jar $aar/pagerslidingtabstrip/androidx.jar
for jar in $aar/*/classes.jar; do
    [ "$jar" = $aar/pagerslidingtabstrip/classes.jar ] && jar=$aar/pagerslidingtabstrip/androidx.jar
    unzip -q -o "$jar" -d target/classes
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -F target/res.ap_ \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S $aar/core/res -S $aar/recyclerview/res -S $aar/switchbutton/res -S $aar/pagerslidingtabstrip/res \
    --extra-packages androidx.core:androidx.recyclerview:com.kyleduo.switchbutton:com.astuetz.pagerslidingtabstrip \
    -I /usr/share/android-framework-res/framework-res.apk
