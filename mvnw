#!/usr/bin/env bash
# Runs Maven 3.9 on Temurin 25. Maven 3.9 is fetched once from Maven Central with the installed mvn.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
version=3.9.16
home="$root/.mvn/apache-maven-$version"
export JAVA_HOME=${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
if [ ! -x "$home/bin/mvn" ]; then
  # Run outside the project, whose build extensions need Maven 3.9.
  (cd "$(mktemp -d)" && mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.apache.maven:apache-maven:$version:tar.gz:bin -DoutputDirectory="$root/.mvn")
  tar -xzf "$root/.mvn/apache-maven-$version-bin.tar.gz" -C "$root/.mvn"
  rm "$root/.mvn/apache-maven-$version-bin.tar.gz"
fi
exec "$home/bin/mvn" "$@"
