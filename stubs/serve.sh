#!/usr/bin/env bash
# Stand-in for the update server, which can't be had here: builds the stand-in updater and client jars
# (needs target/cdp-client-launcher.jar for Gson: run mvn package first), writes the version files that
# name them into stubs/server/os/all, and serves stubs/server on localhost:PORT (default 8765).
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-8765}
out=server/os/all
build=$(mktemp -d)
mkdir -p "$out"
javac --release 8 -cp ../target/cdp-client-launcher.jar -d "$build/updater" updater/ro/calmebex/cdp/client/updater/CdpClientUpdater.java
javac --release 8 -d "$build/client" client/ro/calmebex/cdp/client/app/CdpClientApp.java
jar cf "$out/cdp-client-updater.jar" -C "$build/updater" .
jar cf "$out/cdp-client.jar" -C "$build/client" .
version() {
    echo "{\"version\": \"1.0\", \"downloadUrl\": \"http://localhost:$port/os/all/$1\", \"mainClass\": \"$2\", \"executable\": false}"
}
version cdp-client-updater.jar ro.calmebex.cdp.client.updater.CdpClientUpdater > "$out/updater.version.json"
version cdp-client.jar ro.calmebex.cdp.client.app.CdpClientApp > "$out/cdpclient.version.json"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory server
