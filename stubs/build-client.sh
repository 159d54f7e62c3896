#!/bin/bash
# Builds the stand-in client into stubs/site/applet: client.jar (main class) and clientlib.jar.
# Compiles against log4j in the runner's jar: run `mvn -q package` first.
set -e
cd "$(dirname "$0")"
rm -rf build && mkdir -p build site/applet
javac -d build -cp ../target/iiirunner.jar client/*.java
jar cf site/applet/client.jar -C build client/ClientMain.class
jar cf site/applet/clientlib.jar -C build client/ClientArgs.class
rm -rf build
