#!/usr/bin/env bash
# Starts and stops the SyncML server the sync job talks to: SyncEvolution's HTTP server (Debian's
# packages syncevolution, syncevolution-http, python3-twisted, dbus), on 127.0.0.1 only.
#   scripts/syncml-server.sh start DIR PORT DEVICE_ID [USER PASSWORD]
#       configures the phone DEVICE_ID as a peer whose contacts are vCard files in DIR/addressbook,
#       starts a D-Bus session bus, syncevo-dbus-server and the HTTP server at
#       http://127.0.0.1:PORT/syncevolution, and records their pids in DIR/pids
#   scripts/syncml-server.sh stop DIR
#       stops them by the recorded pids
set -euo pipefail
cmd=${1:?start or stop}; dir=$(mkdir -p "${2:?state folder}" && cd "$2" && pwd)

if [ "$cmd" = stop ]; then
  [ -f "$dir/pids" ] && for p in $(tac "$dir/pids"); do kill "$p" 2>/dev/null || true; done
  rm -f "$dir/pids"
  exit 0
fi

port=${3:?port}; device=${4:?device id}; user=${5:-}; pass=${6:-}
export HOME="$dir/home" XDG_CONFIG_HOME="$dir/home/config" XDG_DATA_HOME="$dir/home/data" \
  XDG_CACHE_HOME="$dir/home/cache" XDG_RUNTIME_DIR="$dir/home/run"
mkdir -p "$XDG_CONFIG_HOME" "$XDG_DATA_HOME" "$XDG_CACHE_HOME" "$XDG_RUNTIME_DIR" "$dir/addressbook"
chmod 700 "$XDG_RUNTIME_DIR"
# The phone takes no Put from the server: the server keeps its own device info to itself.
mkdir -p "$XDG_CONFIG_HOME/syncevolution-xml"
sed 's|<maxmsgsize/>|<neverputdevinf>yes</neverputdevinf>\n  <maxmsgsize/>|' /usr/share/syncevolution/xml/syncevolution.xml \
  > "$XDG_CONFIG_HOME/syncevolution-xml/syncevolution.xml"
# Nor empty vCard properties (TITLE:, ADR:;;;;;;): the phone reads a property it gets as a value.
mkdir -p "$XDG_CONFIG_HOME/syncevolution-xml/datatypes"
sed '/suppressempty/!s/<property name=/<property suppressempty="yes" name=/' \
  /usr/share/syncevolution/xml/datatypes/01vcard-profile.xml > "$XDG_CONFIG_HOME/syncevolution-xml/datatypes/01vcard-profile.xml"
: > "$dir/pids"

syncevolution --daemon=no --configure --template none --keyring=no peerIsClient=1 \
  remoteDeviceId="$device" username="$user" password="$pass" preventSlowSync=0 phone@phone >"$dir/configure.log" 2>&1
syncevolution --daemon=no --configure backend=file databaseFormat=text/x-vcard \
  database="file://$dir/addressbook" sync=two-way phone@phone CONTACTS >>"$dir/configure.log" 2>&1

busPid=$(dbus-daemon --session --fork --address="unix:path=$dir/home/run/bus" --print-pid)
echo "$busPid" >> "$dir/pids"
export DBUS_SESSION_BUS_ADDRESS="unix:path=$dir/home/run/bus"

/usr/libexec/syncevo-dbus-server --duration=unlimited >"$dir/dbus-server.log" 2>&1 &
echo $! >> "$dir/pids"
for _ in $(seq 100); do
  dbus-send --session --print-reply --dest=org.freedesktop.DBus / org.freedesktop.DBus.NameHasOwner \
    string:org.syncevolution 2>/dev/null | grep -q 'boolean true' && break
  sleep 0.1
done

# The script always listens on all interfaces: give twisted's listenTCP the loopback interface.
cat > "$dir/http-server.py" <<'PY'
import runpy, sys
from twisted.internet.posixbase import PosixReactorBase
_listen = PosixReactorBase.listenTCP
def listenTCP(self, port, factory, backlog=50, interface='127.0.0.1'):
    return _listen(self, port, factory, backlog, interface)
PosixReactorBase.listenTCP = listenTCP
sys.argv = ['syncevo-http-server'] + sys.argv[1:]
runpy.run_path('/usr/bin/syncevo-http-server', run_name='__main__')
PY
/usr/bin/python3 "$dir/http-server.py" "http://127.0.0.1:$port/syncevolution" >"$dir/http-server.log" 2>&1 &
echo $! >> "$dir/pids"
for _ in $(seq 100); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && exit 0
  sleep 0.1
done
echo "SyncML server did not start; see $dir/*.log" >&2
exit 1
