#!/usr/bin/env bash
# Starts a Samba server on this machine's loopback (port 445) with the share "adaptica"
# (user adaptica, password adaptica) that the shared-folder tests and runs use; its folder is
# /tmp/adaptica-smb/share. Needs root.
set -e
command -v smbd >/dev/null || { apt-get update -q; DEBIAN_FRONTEND=noninteractive apt-get install -y -q samba; }
D=/tmp/adaptica-smb
mkdir -p "$D/share" "$D/run" "$D/private" "$D/log"
chmod 777 "$D/share"
cat > "$D/smb.conf" <<CONF
[global]
  server role = standalone server
  interfaces = lo
  bind interfaces only = yes
  pid directory = $D/run
  lock directory = $D/run
  state directory = $D/run
  cache directory = $D/run
  ncalrpc dir = $D/run
  private dir = $D/private
  log file = $D/log/smbd.log
  passdb backend = tdbsam:$D/private/passdb.tdb
  map to guest = never
  server min protocol = SMB2
  disable spoolss = yes
  load printers = no
[adaptica]
  path = $D/share
  read only = no
  create mask = 0666
CONF
id adaptica >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin adaptica
printf 'adaptica\nadaptica\n' | smbpasswd -c "$D/smb.conf" -s -a adaptica >/dev/null
[ -f "$D/run/smbd.pid" ] && kill "$(cat "$D/run/smbd.pid")" 2>/dev/null && sleep 1 || true
smbd -D -s "$D/smb.conf"
for i in $(seq 1 20); do (echo > /dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.5; done
echo "samba did not start" >&2; cat "$D/log/smbd.log" >&2; exit 1
