#!/bin/bash
# Stand-in app server: run after mvn package. Assembles target/server (the app config, the demo
# app's jar, its files, the launcher jar and jre.zip) and serves it on 127.0.0.1.
# Usage: bash stubs/server.sh [port]   (default port 8080)
set -e
cd "$(dirname "$0")/.."
top=$(pwd)
out=target/server
rm -rf "$out" target/demoapp target/jre
mkdir -p "$out" target/demoapp target/jre/bin
cp stubs/server/appconfig.xml stubs/server/linux.txt stubs/server/windows.txt target/launchfx.jar "$out/"
javac -cp "target/lib/*" -d target/demoapp stubs/app/demo/DemoApp.java
jar cf "$out/demoapp.jar" -C target/demoapp .
sed "s|JAVAFX_LIB|$top/target/lib|" stubs/jre/bin/java > target/jre/bin/java
(cd target/jre && python3 -m zipfile -c "$top/$out/jre.zip" bin)
cd "$out"
exec python3 -m http.server "${1:-8080}" --bind 127.0.0.1
