#!/usr/bin/env bash
# Runs ZedSecure against this machine only: starts stubs/outside.py (the stand-in for every outside
# server) and a local v2ray vmess server (a stand-in remote proxy, offered as the subscription
# <outside>/sub/local.txt), then starts the program with every outside address setting pointed at
# them and the cores at Debian's v2ray and the sing-box stand-in. Needs python3, v2ray, maven, a display.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
work=$(mktemp -d)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true; rm -rf "$work"' EXIT

# A vmess server on a free port, and a subscription file holding its link.
read -r uuid port < <(python3 -c 'import socket,uuid; s=socket.socket(); s.bind(("127.0.0.1",0)); print(uuid.uuid4(), s.getsockname()[1])')
cat > "$work/server.json" <<JSON
{"inbounds":[{"listen":"127.0.0.1","port":$port,"protocol":"vmess","settings":{"clients":[{"id":"$uuid","alterId":0}]}}],
 "outbounds":[{"protocol":"freedom"}]}
JSON
v2ray -config "$work/server.json" > "$work/server.log" 2>&1 & pids+=($!)
mkdir -p "$work/subs"
python3 - "$uuid" "$port" > "$work/subs/local.txt" <<'PY'
import base64, json, sys
link = {"v": "2", "ps": "Local vmess", "add": "127.0.0.1", "port": sys.argv[2], "id": sys.argv[1], "aid": "0",
        "scy": "auto", "net": "tcp", "type": "none", "tls": ""}
print(base64.b64encode(("vmess://" + base64.b64encode(json.dumps(link).encode()).decode()).encode()).decode())
PY

python3 stubs/outside.py --subs "$work/subs" > "$work/outside.txt" & pids+=($!)
for _ in $(seq 100); do [ -s "$work/outside.txt" ] && break; sleep 0.1; done
read -r http dns < <(python3 -c 'import json,sys; o=json.load(open(sys.argv[1])); print(o["http"], o["dns"])' "$work/outside.txt")
b="http://127.0.0.1:$http"
echo "outside server: $b (DNS 127.0.0.1:$dns); subscription URL: $b/sub/local.txt; delay-test URL: $b/generate_204"

mvn -B -q compile exec:java \
  -Dzedsecure.dataDir="${ZEDSECURE_DATA:-$HOME/.zedsecure-local}" \
  -Dzedsecure.xrayCommand="v2ray -config {config}" \
  -Dzedsecure.singBoxCommand="python3 $root/stubs/sing-box.py run -c {config}" \
  -Dzedsecure.scanner="python3 $root/stubs/zedscan.py" \
  -Dzedsecure.ipwho="$b/ipwho/" -Dzedsecure.ipapi="$b/ipapi/" -Dzedsecure.ipify="$b/ipify" \
  -Dzedsecure.doh="$b/doh/resolve?name=" -Dzedsecure.rdap="$b/rdap/ip/" \
  -Dzedsecure.ipInfo="$b/ipwho/" -Dzedsecure.pingUrl="$b/generate_204" -Dzedsecure.geoLookup="$b/ipwho/{ip}" \
  -Dzedsecure.dnsProbe=127.0.0.1 -Dzedsecure.dnsProbePort="$dns" \
  -Dzedsecure.warp="$b/warp/v0a4471/reg" \
  -Dzedsecure.speedHost=127.0.0.1 -Dzedsecure.speedPort="$http" -Dzedsecure.speedScheme=http \
  -Dzedsecure.updateFeed="$b/update/latest.json" \
  -Dzedsecure.geo.Loyalsoldier="$b/geo/" -Dzedsecure.geo.Chocolate4U="$b/geo/"
