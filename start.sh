#!/usr/bin/env bash
# Starts an Eclipse IDE (platform, JDT, PDE) with the plug-in and the stand-in bundle on the
# workspace folder given as argument. Its bundles are those of the test runtime that
# `./mvnw verify` resolved from zendeno.target, less the test bundle and the test harness.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
workspace=${1:?usage: start.sh WORKSPACE}
tests=$root/com.zendeno.integrations.eclipse.tests/target/work/configuration/config.ini
[ -f "$tests" ] || { echo "Build first: xvfb-run -a ./mvnw -B verify" >&2; exit 1; }
ide=$root/target/ide
mkdir -p "$ide/configuration"
awk -F, '/^osgi\.bundles=/ { out = ""
    for (i = 1; i <= NF; i++) if ($i !~ /tycho\.surefire|integrations\.eclipse\.tests$/) out = out (out == "" ? "" : ",") $i
    print out; next }
  /^osgi\.(dev|install\.area)=/ { next }
  { print }
  END { print "eclipse.application=org.eclipse.ui.ide.workbench"; print "eclipse.product=org.eclipse.platform.ide" }' \
  "$tests" > "$ide/configuration/config.ini"
launcher=$(grep -o '/[^,]*org.eclipse.equinox.launcher-[0-9.]*\.jar' "$tests" | head -n 1)
java_home=${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
SWT_GTK3=1 exec "$java_home/bin/java" -jar "$launcher" -install "$ide" -configuration "$ide/configuration" -data "$workspace"
