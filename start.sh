#!/usr/bin/env bash
# Starts the app on Robolectric, its host here, and prints what its first screen shows; lines on
# standard input drive it further (see src/test/java/com/bravitec/savetools/Start.java).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dfile.encoding=UTF-8 \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.bravitec.savetools.Start
