#!/usr/bin/env bash
# Builds the native-library stand-in (cmplayer.c) with gcc into OUT_DIR as libcmplayer_18.so, the
# name NativeLibrary.getNativeLibName() computes on SDK 35 on x86 and on ARM alike.
# Usage: build.sh OUT_DIR [JDK_HOME]. The JNI headers are looked for under JDK_HOME (Maven's
# java.home), then JAVA_HOME, then the JDK that holds the javac on the PATH.
set -eu
out=$1
src=$(cd "$(dirname "$0")" && pwd)
jdk=""
for d in "${2:-}" "${JAVA_HOME:-}" "$(command -v javac >/dev/null && dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"; do
  if [ -n "$d" ] && [ -f "$d/include/jni.h" ]; then jdk=$d; break; fi
done
if [ -z "$jdk" ]; then echo "build.sh: no JDK with include/jni.h found" >&2; exit 1; fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libcmplayer_18.so" "$src/cmplayer.c" -lpthread
