#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes in
# target/classes, links src/main/res with their resources into target/app.apk (read by
# Robolectric) with R.java's ids kept, and compiles the libraries' R classes.
set -e
cd target
rm -rf aars flat gen && mkdir -p aars flat gen classes
for a in aar/*.aar; do unzip -qo "$a" -d "aars/$(basename "$a" .aar)"; done
rm -rf aars/core-splashscreen-*/res/values-v31  # API 31 attributes that framework-res lacks
packages=
for d in aars/*; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  aapt2 compile --dir "$d/res" -o "flat/${d#aars/}.zip"
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
# R.java's own ids, as aapt2 --stable-ids lines: com.eltenor.app:type/name = 0x7f...
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
                           sub(";", "", $6); print "com.eltenor.app:" type "/" name " = " $6 }' \
  ../src/main/java/com/eltenor/app/R.java > ids.txt
# This aapt2 (API 29) knows no <queries>: its manifest check warns instead of failing.
aapt2 link -o app.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest ../src/main/AndroidManifest.xml --warn-manifest-validation --stable-ids ids.txt --java gen \
  --extra-packages "${packages#:}" flat/*.zip
rm gen/com/eltenor/app/R.java  # the hand-written R.java stands for it
javac -nowarn -d classes $(find gen -name R.java)
