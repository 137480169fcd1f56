#!/bin/bash
# Runs the Eclipse host example (stubs/eclipse/src/example): a real Equinox + workbench under Xvfb with the plug-in.
# Usage: run-example.sh CLASSPATH_OF_PLUGIN_AND_PLATFORM [WORK_DIR]
# The class path holds the Eclipse platform jars and the extra platform bundles the workbench needs at run time, the
# plug-in's bundle as built (melnevo-ide/target/melnevo-ide-VERSION-eclipse.jar), the stand-ins' bundle
# (stubs/eclipse) and the server stand-in (stubs/server); the example installs the bundles among them unchanged.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
CP=$1; WORK=${2:-/tmp/melnevo-eclipse-example}
OUT=$WORK-classes; rm -rf "$OUT"; mkdir -p "$OUT"
"${JAVA_HOME:-/usr}/bin/javac" --release 21 -proc:none -nowarn -encoding UTF-8 -d "$OUT" -cp "$CP" \
	$(find "$HERE/src/example/java" -name '*.java')
# The host's web browser: the workbench's external browser runs "firefox URL" on Linux; this one logs the URL.
mkdir -p "$WORK-bin"; printf '#!/bin/sh\necho "$@" >> "%s"\n' "$WORK-browser.log" > "$WORK-bin/firefox"
chmod +x "$WORK-bin/firefox"; rm -f "$WORK-browser.log"; export PATH="$WORK-bin:$PATH"
exec xvfb-run -a -s "-screen 0 1280x900x24" "${JAVA_HOME:-/usr}/bin/java" -cp "$CP:$OUT" \
	com.melnevo.stub.eclipse.EclipseHostExample "$WORK" "$HERE/../server/example-data.json"
