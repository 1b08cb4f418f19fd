#!/bin/bash
# Stands in for the outside network: runs CMD in a private network + mount namespace where lo carries 127.0.0.0/8
# and the app's fixed IP 203.0.113.10, stubs/hosts (over /etc/hosts) points every host name at 127.0.0.1, and
# stubs/servers.py answers for all of them with a TLS certificate made here, trusted by JVMs via JAVA_TOOL_OPTIONS.
# Usage: stubs/sandbox.sh CMD [ARGS...]   (exits with CMD's code). Exports STUB_DIR STUB_CA STUB_CTL_DIR
# STUB_CRASH_DIR STUB_LOG STUB_KERNEL_DIR; set STUB_KEEP=1 to keep the temp dir.
S=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
if [ "${1:-}" != --inside ]; then
  [ $# -gt 0 ] || { echo "usage: $0 CMD [ARGS...]" >&2; exit 2; }
  U=; [ "$(id -u)" = 0 ] || U=-r   # not root: map root in a user namespace
  exec unshare $U -n -m -- bash "$S/sandbox.sh" --inside "$@"
fi
shift
T=$(mktemp -d "${TMPDIR:-/tmp}/stubs.XXXXXX") || exit 1
SP=
stop() {
  [ -n "$SP" ] && kill "$SP" 2>/dev/null
  for p in /proc/[0-9]*; do   # whatever CMD left running in this namespace (e.g. a proxy kernel)
    n=${p#/proc/}; [ "$n" != $$ ] && [ "$p/ns/net" -ef /proc/$$/ns/net ] && kill "$n" 2>/dev/null
  done
  [ -n "${STUB_KEEP:-}" ] || rm -rf "$T"
}
trap stop EXIT
trap 'exit 130' INT TERM
ip link set lo up && ip addr add 203.0.113.10/32 dev lo || { echo "sandbox: network setup failed" >&2; exit 1; }
{ cat "$S/hosts"; echo "127.0.0.1 $(hostname)"; } > "$T/hosts" && mount --bind "$T/hosts" /etc/hosts || exit 1
SAN=$(awk '!/^#/ && $1=="127.0.0.1" {for (i = 2; i <= NF; i++) printf "DNS:%s,", $i}' "$S/hosts")IP:203.0.113.10,IP:127.0.0.1
EC="-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes"
( cd "$T" && openssl req -x509 $EC -keyout ca.key -out ca.pem -days 30 -subj /CN=stub-ca \
    -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign &&
  openssl req $EC -keyout key.pem -out leaf.csr -subj /CN=stubs &&
  printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' "$SAN" > ext &&
  openssl x509 -req -in leaf.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 30 -extfile ext -out leaf.pem &&
  cat leaf.pem ca.pem > chain.pem &&
  keytool -importcert -noprompt -alias stub-ca -file ca.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit
) >"$T/cert.log" 2>&1 || { cat "$T/cert.log" >&2; exit 1; }
export STUB_DIR=$T STUB_CA=$T/ca.pem STUB_LOG=$T/stubs.log STUB_KERNEL_DIR=$S/kernel CURL_CA_BUNDLE=$T/ca.pem
export STUB_CTL_DIR=${STUB_CTL_DIR:-$T/ctl} STUB_CRASH_DIR=${STUB_CRASH_DIR:-$T/crash}
export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:+$JAVA_TOOL_OPTIONS }-Djavax.net.ssl.trustStore=$T/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
mkdir -p "$STUB_CTL_DIR" "$STUB_CRASH_DIR"
PY=/usr/bin/python3; [ -x $PY ] || PY=python3
$PY "$S/servers.py" "$T/chain.pem" "$T/key.pem" </dev/null >"$STUB_LOG" 2>&1 &
SP=$!
up() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }
for i in $(seq 100); do
  up 127.0.0.1 80 && up 127.0.0.1 443 && up 127.0.0.1 18443 && up 203.0.113.10 8080 && break
  kill -0 $SP 2>/dev/null && [ $i -lt 100 ] || { echo "sandbox: stand-ins did not start" >&2; cat "$STUB_LOG" >&2; exit 1; }
  sleep 0.1
done
"$@"
