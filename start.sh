#!/usr/bin/env bash
# Starts the program: the platform backend stand-in, then the app in Robolectric (its host here)
# from its launcher activity; prints what each screen of the home shows.
set -euo pipefail
cd "$(dirname "$0")"
javac -d target/backend stubs/backend/*.java
java -Djdk.net.hosts.file=stubs/backend/hosts -Djavax.net.ssl.trustStore=target/backend-tls.p12 -cp target/backend backend.PlatformBackend 8089 &
backend=$!
trap 'kill $backend' EXIT
mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
