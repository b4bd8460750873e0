#!/bin/bash
# Starts the backend stand-in, then the app from its launcher under Robolectric.
cd "$(dirname "$0")"
mkdir -p target
java stubs/server/BackendServer.java 8099 stubs/server/data > target/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do curl -s -o /dev/null localhost:8099/app_data && break; sleep 0.2; done
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
