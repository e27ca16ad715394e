#!/usr/bin/env bash
# The start command (README): the app's launcher under Robolectric, with the stand-in server up;
# prints the screen and takes a user's actions from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath -Dmdep.includeScope=test \
    < /dev/null > target/build.log 2>&1
java stubs/server/RenmeviaServer.java target/server/server.p12 renmevia > target/server.log 2>&1 &
trap 'kill $!' EXIT
java -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=target/server/trust.p12 \
    -Djavax.net.ssl.trustStorePassword=renmevia -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/classes.jar:$(cat target/classpath)" \
    org.junit.runner.JUnitCore ru.renmevia.StartApp 2> target/start.log | sed -e '/^JUnit version/d; /^Time:/d; /^OK (1 test)/d; /^$/d; s/^\.//'
