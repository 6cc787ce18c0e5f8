#!/usr/bin/env bash
# Starts the program as its users run it: the AM stand-in and the SyncML server on 127.0.0.1, then
# SyncService under Robolectric through stubs/java/stubs/SyncHost.java, which binds it and makes the
# ISyncManager calls given as arguments, each "name[:KEY=VALUE,...]", and prints what each gives.
#   scripts/start.sh doGeneratePIN getDataclassStatistics doProvision:PIN=1234 doSynchronize:FORCEFULL_SYNC=true
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q -DbuildDir="$PWD/target-start" test -Dtest=SyncHost -Dsurefire.failIfNoSpecifiedTests=false -Dhost.calls="$*"
