#!/usr/bin/env bash
# The test command: starts the hosts (stubs/start.sh), builds and runs the tests, then stops the hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
trap 'bash stubs/stop.sh' EXIT
bash stubs/start.sh
mvn -B package "$@"
