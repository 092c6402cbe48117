#!/usr/bin/env bash
# Starts the MK stand-in: a socat pseudo-terminal pair DIR/A <-> DIR/B, with the stand-in on B.
# The library opens DIR/A (-Dgnu.io.rxtx.SerialPorts=DIR/A). Extra arguments go to the stand-in.
# Usage: stubs/mk-device/start.sh DIR [--drop N] [--silent] [--split]
set -eu
dir=$1; shift
mkdir -p "$dir"
socat pty,raw,echo=0,link="$dir/A" pty,raw,echo=0,link="$dir/B" &
socat_pid=$!
trap 'kill $socat_pid 2>/dev/null' EXIT
while [ ! -e "$dir/B" ]; do sleep 0.1; done
java "$(dirname "$0")/MKDevice.java" "$dir/B" "$@"
