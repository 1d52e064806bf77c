#!/usr/bin/env bash
# Android part of the build, run by pom.xml before compiling: unpack each AAR that Maven fetched
# (its classes into target/aar-classes.jar, its resources beside it), then let Debian's aapt make the
# R classes and target/resources.ap_ from the app's manifest and resources and those of the AARs.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-classes" "$T/classes" "$T/generated-sources/r"
res_args=() pkgs=()
# packages whose own code uses a bare R (besides com.tellelin, the manifest's), one a line
while read -r p; do [ -n "$p" ] && pkgs+=("$p"); done < build/r-packages.txt
for aar in "$T"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  d="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/aar-classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$T/aar-classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
jar cf "$T/aar-classes.jar.new" -C "$T/aar-classes" . && mv "$T/aar-classes.jar.new" "$T/aar-classes.jar"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$T/generated-sources/r" -M 002_com/src/main/AndroidManifest.xml -S 002_com/src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
# The stand-ins for the native libraries (stubs/native), built for this machine; surefire's
# java.library.path points at it.
mkdir -p "$T/native"
J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cc -shared -fPIC -I"$J/include" -I"$J/include/linux" -o "$T/native/libfullsslsdk.so" stubs/native/fullsslsdk.c
cc -shared -fPIC -I"$J/include" -I"$J/include/linux" -o "$T/native/libworxcrypto.so" stubs/native/worxcrypto.c
cc -shared -fPIC -I"$J/include" -I"$J/include/linux" -o "$T/native/libutil-jni.so" stubs/native/utiljni.c
