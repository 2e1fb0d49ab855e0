#!/bin/bash
# Builds the native stand-in libraries (stubs/native) with gcc into the folder given as $2:
# libmapzone_api.so with every JNI native (on Debian's libsqlite3, libgeos and libshp), and one
# small library for each other name that com.lorvetec.api.NativeLibraries loads.
set -euo pipefail
target="$1"; out="$2"
mkdir -p "$out"
src="$(cd "$(dirname "$0")/.." && pwd)/stubs/native"
jh="${JAVA_HOME:-}"
if [ -z "$jh" ] || [ ! -f "$jh/include/jni.h" ]; then
	jh="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
[ -f "$jh/include/jni.h" ] || jh="$(dirname "$(ls -d /usr/lib/jvm/*/include/jni.h | head -1)")/.."
cflags="-O2 -fPIC -Wall -Wno-unused-parameter -Wno-unused-function -I$jh/include -I$jh/include/linux"
so_newer() { [ -f "$1" ] && [ -z "$(find "$src" -newer "$1" -print -quit)" ]; }
if ! so_newer "$out/libmapzone_api.so"; then
	gcc $cflags -shared -o "$out/libmapzone_api.so" "$src"/geom.c "$src"/ops.c "$src"/crs.c "$src"/sdb.c \
		"$src"/shapeio.c "$src"/replica.c "$src"/misc.c -lsqlite3 -lgeos_c -lshp -lm -lpthread
fi
for name in mzsqlite3 mzfoundation mzmathlib topolib mzLayerCmps uchardet mzspatialreference mzgeometry \
		mzspatialrelation mzspatialdatabase mzreplica mzsuperauthority mzcoordinate; do
	so_newer "$out/lib$name.so" || gcc $cflags -shared -o "$out/lib$name.so" "$src"/empty.c
done
