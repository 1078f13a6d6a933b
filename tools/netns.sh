#!/usr/bin/env bash
# Makes (idempotently) the two network namespaces every Robolectric JVM of this project runs in:
# zphone (the app) and zpc (the stand-in hosts), joined by a veth pair named eth0 on both sides, on a
# private /24 that exists only inside them. Nothing here touches this machine's own interfaces.
# Needs root (ip netns).
set -euo pipefail
PC=10.28.51.1
PHONE=10.28.51.2
for ns in zpc zphone; do
  [ -e "/run/netns/$ns" ] || ip netns add "$ns"
done
if ! ip -n zphone link show eth0 >/dev/null 2>&1; then
  ip -n zpc link del eth0 2>/dev/null || true
  ip link add eth0 netns zphone type veth peer name eth0 netns zpc
fi
ip -n zpc addr replace "$PC/24" brd + dev eth0
ip -n zphone addr replace "$PHONE/24" brd + dev eth0
for ns in zpc zphone; do
  ip -n "$ns" link set lo up
  ip -n "$ns" link set eth0 up
done
