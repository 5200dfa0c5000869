#!/usr/bin/env bash
# Builds the project's native libraries (src/main/jni) and the native stand-ins (stubs/jni) into one folder.
# Usage: build.sh OUT_DIR JAVA_HOME
set -euo pipefail
out=$1
jdk=$2
jni=$(cd "$(dirname "$0")" && pwd)
stubs=$(cd "$jni/../../../stubs" && pwd)
mkdir -p "$out"

# lib NAME SOURCE... [-- LINK FLAGS...]: one shared library, lib<NAME>.so, from C or C++ sources.
lib() {
  local name=$1; shift
  local sources=() flags=()
  while [ $# -gt 0 ] && [ "$1" != "--" ]; do sources+=("$1"); shift; done
  [ $# -gt 0 ] && shift
  flags=("$@")
  local cc=gcc
  for s in "${sources[@]}"; do case $s in *.cpp) cc=g++ ;; esac; done
  $cc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "${sources[@]}" -o "$out/lib$name.so" "${flags[@]}"
}
lib iconvJNI "$jni/iconvJNI.c"
lib OpenCV "$jni/OpenCV.cpp" -- -I/usr/include/opencv4 -L/usr/lib/jni -Wl,-rpath,/usr/lib/jni -Wl,--no-as-needed -lopencv_java460 -Wl,--as-needed -lopencv_features2d -lopencv_imgcodecs -lopencv_imgproc -lopencv_core
lib MPMP "$stubs/jni/MPMP.c"
