#!/bin/sh
# Runs in generate-sources. Lists the Kotlin sources to compile, minus those named in
# build-excludes.txt (files that don't compile yet), as kt.sources in $1/kt-sources.properties.
set -eu
T=$1; B=$(cd "$T/.." && pwd); mkdir -p "$T"
cd "$B"
list=$(find src/main/java -name '*.kt' | sort | grep -vxF -f build-excludes.txt || true)
printf 'kt.sources=%s\n' "$(echo "$list" | sed "s|^|$B/|" | tr '\n' ',')$T/generated-sources/r" > "$T/kt-sources.properties"
