#!/usr/bin/env bash
# Builds and tests the app offline inside a fresh network namespace (run as root). Its only
# interfaces are lo and a veth named wlan0 holding 10.77.0.1/24, so LocalTransfer finds a private
# Wi-Fi address and no test reaches a real network. Arguments go to Maven, e.g. -Dtest=...
set -euo pipefail
cd "$(dirname "$0")"
surefire=$(sed -n '/maven-surefire-plugin/{n;s/.*<version>\(.*\)<\/version>.*/\1/p}' pom.xml)
# Everything Maven and Robolectric need is fetched here, before the namespace cuts the network.
mvn -B -q dependency:go-offline test -DskipTests
mvn -B -q dependency:get -Dartifact="org.apache.maven.surefire:surefire-junit4:$surefire"
unshare -n bash -c '
  set -e
  ip link set lo up
  ip link add wlan0 type veth peer name "$1" netns "$2"
  nsenter --net="/proc/$2/ns/net" ip link set "$1" up
  ip addr add 10.77.0.1/24 dev wlan0
  ip link set wlan0 up
  shift 2
  exec mvn -B -o test "$@"' _ "abx$$" "$$" "$@"
