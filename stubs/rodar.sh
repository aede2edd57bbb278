#!/usr/bin/env bash
# Runs one of the JVM programs on the device stand-in (stubs/native/dispositivo) under Xvfb, with
# the machine's JDK 25 and options of the same kind as Jvm.iniciar's. Stdin goes to the device as
# input lines; the program's log is shown as it grows. Needs the build (mvn install).
set -euo pipefail
raiz=$(cd "$(dirname "$0")/.." && pwd)
classe=${1:?"uso: stubs/rodar.sh <ixverex/m1/Hello | ixverex/m2/Tela | ixverex/m3/Bibliotecas | legend/game/Main>"}
assets=$raiz/001_severedchains/target/assets
cp=$(sed "s#^#$assets/java/#" "$assets/java/classpath.txt" | paste -sd:)
jdk=$(ls -d /usr/lib/jvm/temurin-25* | head -n 1)
log=$(mktemp)
tail -n +1 -f "$log" &
trap 'sleep 0.3; kill $! 2>/dev/null; rm -f "$log"' EXIT
cd "$assets/jogo"
ALSOFT_DRIVERS=${ALSOFT_DRIVERS:-null} xvfb-run -a "$raiz/001_severedchains/target/cpp/stubs/dispositivo" \
  "$jdk" "$log" "$classe" "-Djava.class.path=$cp" -Xrs --enable-native-access=ALL-UNNAMED \
  --sun-misc-unsafe-memory-access=allow -Dsc.platform=android -Dorg.lwjgl.opengles.libname=libGLESv2.so \
  -Dorg.lwjgl.egl.libname=libEGL.so "-Dsc.shaders.dir=$assets/jogo/gfx/shaders"
