#!/usr/bin/env bash
# Starts the stopwatch: AppActivity under Robolectric (the host), driven by the actions read from standard
# input, one per line (see README.md). Native graphics, which `shot` needs, exist for x86 only.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile </dev/null >&2
graphics=LEGACY
[ "$(uname -m)" = x86_64 ] && graphics=NATIVE
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=$graphics \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.soldeto.composeStopwatch.HostExample
