#!/usr/bin/env bash
# Starts the app: the stand-in server from stubs/ on this machine, then the app under Robolectric
# from SplashActivity (src/test/java/StartApp.kt), printing what each screen reached shows.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8097}
java stubs/server/StubServer.java "$PORT" "${ADS_FILE:-stubs/server/ads.json}" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
STUB_URL=http://localhost:$PORT/ mvn -B -ntp -q -Dstyle.color=never test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
  | sed 's/\x1b\[[0-9;]*m//g' | grep -vE '^\+ |^aapt: |aar.sh: |Robolectric\] WARN|^$'
