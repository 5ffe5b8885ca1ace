#!/usr/bin/env bash
# Test hosts (stand-in for the LAN): two network namespaces joined by a veth pair.
#   pax-tv    eth0 10.231.0.2/24  (the app under test, the launcher)
#   pax-peer  eth0 10.231.0.3/24  (the stand-ins, a second app as the main screen)
# Idempotent; needs root and iproute2. Nothing here routes anywhere else.
set -e
for ns in pax-tv pax-peer; do
  [ -e "/var/run/netns/$ns" ] || ip netns add "$ns"
done
if ! ip -n pax-tv link show eth0 >/dev/null 2>&1 || ! ip -n pax-peer link show eth0 >/dev/null 2>&1; then
  ip -n pax-tv link del eth0 2>/dev/null || true
  ip -n pax-peer link del eth0 2>/dev/null || true
  ip link add eth0 netns pax-tv type veth peer name eth0 netns pax-peer
fi
ip -n pax-tv addr replace 10.231.0.2/24 dev eth0
ip -n pax-peer addr replace 10.231.0.3/24 dev eth0
for ns in pax-tv pax-peer; do
  ip -n "$ns" link set lo up
  ip -n "$ns" link set eth0 up
done
