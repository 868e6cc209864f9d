#!/usr/bin/env bash
# Starts the stand-in mod server, then GameActivity under Robolectric as the launcher starts it, and prints
# what its overlay shows. MODS_URL points the app at another mod list; the server started here is stopped.
set -euo pipefail
cd "$(dirname "$0")"
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/modserver >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.1; done
mvn -q -B -Dstyle.color=never test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dmods.url="${MODS_URL:-http://127.0.0.1:8765/mods.json}"
