#!/usr/bin/env bash
# Stops what stubs/start.sh started, by the process ids it wrote.
cd "$(dirname "$0")/.."
for name in stand-ins sesame; do
	pidfile=target/stubs/$name.pid
	[ -f "$pidfile" ] || continue
	pid=$(cat "$pidfile")
	kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
	rm -f "$pidfile"
done
