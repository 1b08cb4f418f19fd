#!/bin/bash
# Starts the app in its host: Robolectric stands for the TV (host/.../DeviceHost.kt), stubs/sandbox.sh for the
# outside servers. Usage: bash start.sh [commands-file]   (commands, one a line, from the file or stdin; see README)
# With no commands it shows the device check's answer and saves target/start.png.
[ $# -gt 0 ] && set -- "$(realpath "$1")"
cd "$(dirname "$0")" || exit 1
S=target/test-classes/.start-stamp
[ -f $S ] && [ -z "$(find src host pom.xml -newer $S | head -1)" ] || { mvn -q test-compile </dev/null && touch $S; } || exit 1
[ target/test-cp.txt -nt pom.xml ] ||
  mvn -q dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test </dev/null || exit 1
[ $# -gt 0 ] || [ ! -t 0 ] || exec </dev/null   # a terminal and no file: no commands
exec bash stubs/sandbox.sh java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" com.brirolia.tv.host.DeviceHost "$@"
