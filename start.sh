#!/usr/bin/env bash
# Starts the platform stand-in, runs the reader's launcher under Robolectric (the app's host here),
# prints what the first screen shows and writes target/screenshot.png.
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/server/platform_server.py 8086 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -q -B test -Dtest=TWXStart -Dsurefire.failIfNoSpecifiedTests=false
