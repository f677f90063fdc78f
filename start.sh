#!/bin/bash
# Starts the app as its launcher does, under Robolectric, with the LMS stand-in on this machine.
cd "$(dirname "$0")"
port=${LMS_PORT:-8765}
java stubs/lms/LmsServer.java "$port" &
lms=$!
trap 'kill $lms' EXIT
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$((port + 1)) -Djavax.net.ssl.trustStore=stubs/lms/data/lms.p12 -Djavax.net.ssl.trustStorePassword=changeit
