#!/usr/bin/env bash
# Makes (idempotently) the two network namespaces every Robolectric JVM of this project runs in:
# zphone (the app) and zpc (the stand-in hosts), joined by a veth pair named eth0 on both sides (the
# phone's Wi-Fi LAN) and a second pair named rndis0 (USB tethering), on private /24s that exist only
# inside them. Nothing here touches this machine's own interfaces. Needs root (ip netns).
set -euo pipefail
link() {   # name, subnet prefix (pc gets .1, phone .2)
  if ! ip -n zphone link show "$1" >/dev/null 2>&1; then
    ip -n zpc link del "$1" 2>/dev/null || true
    ip link add "$1" netns zphone type veth peer name "$1" netns zpc
  fi
  ip -n zpc addr replace "$2.1/24" brd + dev "$1"
  ip -n zphone addr replace "$2.2/24" brd + dev "$1"
  ip -n zpc link set "$1" up
  ip -n zphone link set "$1" up
}
for ns in zpc zphone; do
  [ -e "/run/netns/$ns" ] || ip netns add "$ns"
  ip -n "$ns" link set lo up
done
link eth0 10.28.51
link rndis0 10.28.52
