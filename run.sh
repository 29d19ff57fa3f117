#!/bin/bash
# Starts OmniKey in the stand-in of the game (stubs/), with its mixins applied by Mixin.
#   ./run.sh client [--gameDir DIR] [--username NAME] [--port N] [--mod CLASS]
#   ./run.sh server [--gameDir DIR] [--port N]
# Lines typed on standard input drive the game ("help" lists them).
set -euo pipefail
cd "$(dirname "$0")"
side=${1:-client}; shift || true
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -print -quit)" ]; then
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
cp="target/classes:$(cat target/classpath.txt)"
[ -d target/test-classes ] && cp="$cp:target/test-classes"
if [ "$side" = server ]; then
    exec java -Djava.awt.headless=true -cp "$cp" net.minecraftforge.fml.loading.mixin.MixinLauncher --server net.minecraft.server.Main "$@"
fi
exec java -Djava.awt.headless=true -cp "$cp" net.minecraftforge.fml.loading.mixin.MixinLauncher --client net.minecraft.client.main.Main "$@"
