#!/usr/bin/env python3
"""
Stands in for every outside server ZedSecure talks to, as ONE local server on 127.0.0.1:
  - subscription servers       GET  /sub/<file>            (serves the file from --subs, with
                                                              subscription-userinfo / profile-title headers)
  - ipwho.is                   GET  /ipwho/[ip]
  - api.ipapi.is               GET  /ipapi/[?q=ip]
  - api64.ipify.org            GET  /ipify
  - dns.google DoH (PTR)       GET  /doh/resolve?name=...&type=PTR
  - rdap.org                   GET  /rdap/ip/<ip>
  - speed.cloudflare.com       GET  /meta, GET /__down?bytes=N, POST /__up   (keep-alive HTTP/1.1)
  - the WARP registration API  POST /warp/v0a4471/reg, PATCH /warp/v0a4471/reg/<id>
  - geo-file downloads         GET  /geo/geoip.dat, /geo/geosite.dat (built from the table's codes)
  - the update feed            GET  /update/latest.json, /update/<file>
  - a connectivity check       GET  /generate_204, and GET / (a small page)
  - 1.1.1.1:53 and resolvers   DNS over TCP and UDP on --dns-port (A, TXT and PTR from the table;
                                 whoami.akamai.net answers the asking address)
IP facts come from the table file (--table, default outside-table.json beside this file);
--throttle-kbps paces speed-test transfers like a link of that rate.
Start: python3 outside.py [--port 0] [--dns-port 0] [--subs DIR] [--throttle-kbps N]; it prints one line
{"http": PORT, "dns": PORT} when ready and serves until killed.
"""
import argparse, base64, json, os, secrets, socket, socketserver, struct, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

TABLE = {}
SUBS_DIR = None
DEVICES = {}          # WARP device id -> token
SERVED = {}           # subscription file -> bytes served so far
LOCK = threading.Lock()

# ---- P-256 key generation (for the WARP peer key) ------------------------------------------
P = 0xffffffff00000001000000000000000000000000ffffffffffffffffffffffff
A = P - 3
N = 0xffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551
G = (0x6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296,
     0x4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5)


def _add(p, q):
    if p is None:
        return q
    if q is None:
        return p
    if p[0] == q[0] and (p[1] + q[1]) % P == 0:
        return None
    if p == q:
        l = (3 * p[0] * p[0] + A) * pow(2 * p[1], -1, P) % P
    else:
        l = (q[1] - p[1]) * pow(q[0] - p[0], -1, P) % P
    x = (l * l - p[0] - q[0]) % P
    return x, (l * (p[0] - x) - p[1]) % P


def _mul(k, pt):
    r = None
    while k:
        if k & 1:
            r = _add(r, pt)
        pt = _add(pt, pt)
        k >>= 1
    return r


def p256_public_pem():
    """A fresh P-256 key pair; returns the public key as SPKI PEM."""
    d = secrets.randbelow(N - 1) + 1
    x, y = _mul(d, G)
    der = bytes.fromhex("3059301306072a8648ce3d020106082a8648ce3d030107034200") + b"\x04" + \
        x.to_bytes(32, "big") + y.to_bytes(32, "big")
    b64 = base64.b64encode(der).decode()
    return "-----BEGIN PUBLIC KEY-----\n" + "\n".join(b64[i:i + 64] for i in range(0, len(b64), 64)) + \
        "\n-----END PUBLIC KEY-----\n"


# ---- geo .dat files (protobuf: GeoSiteList / GeoIPList) ------------------------------------
def _varint(n):
    out = b""
    while True:
        b = n & 0x7f
        n >>= 7
        if n:
            out += bytes([b | 0x80])
        else:
            return out + bytes([b])


def _field(num, payload):
    return _varint((num << 3) | 2) + _varint(len(payload)) + payload


def geo_file(kind):
    out = b""
    for code in TABLE.get("geo", {}).get(kind, []):
        if kind == "geosite":
            # GeoSite{country_code=1; domain=2 {type=1 (varint), value=2}}
            domain = b"\x08\x02" + _field(2, (code.lower() + ".example").encode())
            entry = _field(1, code.encode()) + _field(2, domain)
        else:
            # GeoIP{country_code=1; cidr=2 {ip=1 bytes, prefix=2 varint}}
            cidr = _field(1, bytes([10, len(out) % 250, 0, 0])) + b"\x10" + _varint(24)
            entry = _field(1, code.encode()) + _field(2, cidr)
        out += _field(1, entry)
    return out


# ---- DNS --------------------------------------------------------------------------------------
def _qname(msg, at):
    labels = []
    while msg[at]:
        n = msg[at]
        labels.append(msg[at + 1:at + 1 + n].decode(errors="replace"))
        at += 1 + n
    return ".".join(labels), at + 1


def dns_answer(query, peer):
    """Answers one DNS query message the way a recursive resolver would, from the table."""
    if len(query) < 12:
        return None
    qid, _flags, qd = struct.unpack(">HHH", query[:6])
    if qd != 1:
        return None
    name, end = _qname(query, 12)
    qtype, _qclass = struct.unpack(">HH", query[end:end + 4])
    question = query[12:end + 4]
    records, rcode = [], 0
    lname = name.lower().rstrip(".")
    if qtype == 1:
        if lname == "whoami.akamai.net":
            records.append((1, socket.inet_aton(peer)))
        elif lname in TABLE.get("names", {}):
            records.append((1, socket.inet_aton(TABLE["names"][lname])))
        else:
            rcode = 3
    elif qtype == 16:
        txt = TABLE.get("txt", {}).get(lname)
        if txt is None:
            rcode = 3
        else:
            data = txt.encode()[:255]
            records.append((16, bytes([len(data)]) + data))
    elif qtype == 12:
        ip = ".".join(reversed(lname.replace(".in-addr.arpa", "").split(".")))
        ptr = TABLE.get("ips", {}).get(ip, {}).get("ptr")
        if ptr is None:
            rcode = 3
        else:
            records.append((12, b"".join(bytes([len(l)]) + l.encode() for l in ptr.split(".")) + b"\x00"))
    flags = 0x8180 | rcode
    out = struct.pack(">HHHHHH", qid, flags, 1, len(records), 0, 0) + question
    for rtype, rdata in records:
        out += b"\xc0\x0c" + struct.pack(">HHIH", rtype, 1, 60, len(rdata)) + rdata
    return out


class DnsUdp(socketserver.BaseRequestHandler):
    def handle(self):
        data, sock = self.request
        reply = dns_answer(data, self.client_address[0])
        if reply:
            sock.sendto(reply, self.client_address)


class DnsTcp(socketserver.BaseRequestHandler):
    def handle(self):
        try:
            head = self.request.recv(2)
            if len(head) < 2:
                return
            need = struct.unpack(">H", head)[0]
            data = b""
            while len(data) < need:
                chunk = self.request.recv(need - len(data))
                if not chunk:
                    return
                data += chunk
            reply = dns_answer(data, self.client_address[0])
            if reply:
                self.request.sendall(struct.pack(">H", len(reply)) + reply)
        except OSError:
            pass


# ---- HTTP -------------------------------------------------------------------------------------
THROTTLE = 0          # bytes per second for speed-test transfers, 0 = as fast as possible


def pace(done, t0):
    """Sleeps so that done bytes since t0 keep to the link rate --throttle-kbps stands for."""
    if THROTTLE:
        ahead = done / THROTTLE - (time.monotonic() - t0)
        if ahead > 0:
            time.sleep(ahead)


def ip_facts(ip):
    return TABLE.get("ips", {}).get(ip)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, code, body=b"", ctype="application/json", headers=None):
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD" and code not in (204, 304):
            self.wfile.write(body)

    def json(self, code, obj, headers=None):
        self.send(code, json.dumps(obj), headers=headers)

    def read_body(self, keep=True):
        n = int(self.headers.get("Content-Length") or 0)
        left, data, t0 = n, b"", time.monotonic()
        while left > 0:
            chunk = self.rfile.read(min(left, 16384))
            if not chunk:
                break
            if keep:
                data += chunk
            left -= len(chunk)
            pace(n - left, t0)
        return data

    def do_GET(self):
        u = urlparse(self.path)
        q = parse_qs(u.query)
        path = u.path
        peer = self.client_address[0]
        if path == "/":
            return self.send(200, "<html><body>zedsecure stub page</body></html>", "text/html")
        if path == "/generate_204":
            return self.send(204)
        if path.startswith("/ipwho"):
            ip = path[len("/ipwho"):].strip("/") or peer
            f = ip_facts(ip)
            if not f:
                return self.json(200, {"ip": ip, "success": False, "message": "Reserved range"})
            return self.json(200, {
                "ip": ip, "success": True, "country": f.get("country"), "country_code": f.get("country_code"),
                "region": f.get("region"), "city": f.get("city"), "postal": f.get("postal"),
                "latitude": f.get("latitude"), "longitude": f.get("longitude"),
                "timezone": {"id": f.get("timezone")},
                "connection": {"asn": f.get("asn"), "org": f.get("org"), "isp": f.get("isp"), "domain": f.get("domain")},
            })
        if path.startswith("/ipapi"):
            ip = (q.get("q") or [peer])[0]
            f = ip_facts(ip)
            if not f:
                return self.json(200, {"error": "no data for " + ip})
            return self.json(200, {
                "ip": ip, "rir": f.get("rir"), "is_vpn": f.get("is_vpn", False), "is_proxy": f.get("is_proxy", False),
                "is_tor": f.get("is_tor", False), "is_datacenter": f.get("is_datacenter", False),
                "is_abuser": f.get("is_abuser", False), "is_mobile": f.get("is_mobile", False),
                "company": {"name": f.get("isp"), "type": f.get("type"), "domain": f.get("domain")},
                "asn": {"asn": f.get("asn"), "org": f.get("org"), "route": f.get("route"), "type": f.get("type"),
                        "domain": f.get("domain"), "rir": f.get("rir")},
                "location": {"country": f.get("country"), "country_code": f.get("country_code"),
                             "state": f.get("region"), "city": f.get("city"), "zip": f.get("postal"),
                             "latitude": f.get("latitude"), "longitude": f.get("longitude"),
                             "timezone": f.get("timezone")},
            })
        if path.startswith("/ipify"):
            return self.send(200, peer, "text/plain")
        if path.startswith("/doh/resolve"):
            name = (q.get("name") or [""])[0]
            ip = ".".join(reversed(name.rstrip(".").replace(".in-addr.arpa", "").split(".")))
            ptr = (ip_facts(ip) or {}).get("ptr")
            if not ptr:
                return self.json(200, {"Status": 3})
            return self.json(200, {"Status": 0, "Answer": [{"name": name, "type": 12, "TTL": 60, "data": ptr + "."}]})
        if path.startswith("/rdap/ip/"):
            ip = path[len("/rdap/ip/"):]
            r = (ip_facts(ip) or {}).get("rdap")
            if not r:
                return self.json(404, {"errorCode": 404, "title": "Not Found"})
            prefix, length = r["cidr"].split("/")
            return self.json(200, {
                "name": r.get("name"), "handle": r.get("handle"), "country": r.get("country"),
                "startAddress": prefix, "cidr0_cidrs": [{"v4prefix": prefix, "length": int(length)}],
                "port43": r.get("port43"),
                "events": [{"eventAction": "registration", "eventDate": r.get("registered")}],
                "entities": [{"roles": ["registrant"], "vcardArray": ["vcard", [["fn", {}, "text", r.get("holder")]]]}],
            })
        if path == "/meta":
            f = ip_facts(peer) or {}
            return self.json(200, {"clientIp": peer, "asOrganization": f.get("org"), "asn": f.get("asn"),
                                   "colo": {"iata": "LCL", "city": f.get("city")},
                                   "country": f.get("country_code"), "city": f.get("city")})
        if path == "/__down":
            n = int((q.get("bytes") or ["0"])[0])
            start = time.monotonic()
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(n))
            self.send_header("Server-Timing", "cfRequestDuration;dur=%.3f" % ((time.monotonic() - start) * 1000))
            self.end_headers()
            block = b"0" * 16384
            left, sent, t0 = n, 0, time.monotonic()
            while left > 0:
                k = min(left, len(block))
                self.wfile.write(block[:k])
                left -= k
                sent += k
                pace(sent, t0)
            return
        if path.startswith("/geo/"):
            kind = path[len("/geo/"):].replace(".dat", "")
            if kind not in ("geoip", "geosite"):
                return self.send(404, "not found", "text/plain")
            return self.send(200, geo_file(kind), "application/octet-stream")
        if path == "/update/latest.json":
            up = TABLE.get("update", {})
            host = self.headers.get("Host")
            return self.json(200, {"versionName": up.get("versionName"), "releaseNotes": up.get("releaseNotes"),
                                   "downloadUrl": "http://%s/update/%s" % (host, up.get("file"))})
        if path.startswith("/update/"):
            name = path[len("/update/"):]
            if name != TABLE.get("update", {}).get("file"):
                return self.send(404, "not found", "text/plain")
            return self.send(200, ("ZedSecure update " + name + "\n").encode() * 64, "application/java-archive")
        if path.startswith("/sub/") and SUBS_DIR:
            name = os.path.basename(path[len("/sub/"):])
            file = os.path.join(SUBS_DIR, name)
            if not os.path.isfile(file):
                return self.send(404, "not found", "text/plain")
            body = open(file, "rb").read()
            with LOCK:
                SERVED[name] = SERVED.get(name, 0) + len(body)
                used = SERVED[name]
            info = "upload=0; download=%d; total=%d; expire=%d" % (used, 10 * 1024 ** 3, int(time.time()) + 30 * 86400)
            return self.send(200, body, "text/plain", {
                "subscription-userinfo": info,
                "profile-title": "base64:" + base64.b64encode(name.encode()).decode(),
                "support-url": "http://%s/" % self.headers.get("Host"),
            })
        return self.send(404, "not found", "text/plain")

    def do_POST(self):
        u = urlparse(self.path)
        body = self.read_body(keep=u.path != "/__up")
        if u.path == "/__up":
            return self.send(200, "", "text/plain", {"Server-Timing": "cfRequestDuration;dur=0.5"})
        if u.path.rstrip("/").endswith("/warp/v0a4471/reg"):
            try:
                req = json.loads(body or b"{}")
            except ValueError:
                return self.json(400, {"success": False, "errors": [{"code": 1000, "message": "bad json"}]})
            if not req.get("key") or not req.get("tos"):
                return self.json(400, {"success": False, "errors": [{"code": 1001, "message": "key and tos are required"}]})
            dev, token = str(uuid.uuid4()), secrets.token_urlsafe(24)
            with LOCK:
                DEVICES[dev] = token
            return self.json(200, {"id": dev, "token": token, "type": "a", "model": req.get("model"),
                                   "account": {"id": str(uuid.uuid4()), "account_type": "free"}})
        return self.send(404, "not found", "text/plain")

    def do_PATCH(self):
        u = urlparse(self.path)
        body = self.read_body()
        parts = u.path.rstrip("/").split("/")
        if len(parts) >= 2 and parts[-2] == "reg":
            dev = parts[-1]
            with LOCK:
                token = DEVICES.get(dev)
            if token is None or self.headers.get("Authorization") != "Bearer " + token:
                return self.json(401, {"success": False, "errors": [{"code": 10000, "message": "Authentication error"}]})
            try:
                req = json.loads(body or b"{}")
            except ValueError:
                req = {}
            if req.get("key_type") != "secp256r1" or not req.get("key"):
                return self.json(400, {"success": False, "errors": [{"code": 1002, "message": "a secp256r1 key is required"}]})
            return self.json(200, {"id": dev, "key": req["key"], "config": {
                "client_id": base64.b64encode(os.urandom(3)).decode(),
                "peers": [{"public_key": p256_public_pem(),
                           "endpoint": {"v4": "127.0.0.1:443", "v6": "[::1]:443", "host": "127.0.0.1:443"}}],
                "interface": {"addresses": {"v4": "172.16.0.2", "v6": "fd01:5ca1:ab1e::2"}},
            }})
        return self.send(404, "not found", "text/plain")


class UdpServer(socketserver.ThreadingUDPServer):
    allow_reuse_address = True


class TcpServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    global TABLE, SUBS_DIR
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--dns-port", type=int, default=0)
    ap.add_argument("--table", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "outside-table.json"))
    ap.add_argument("--subs")
    ap.add_argument("--throttle-kbps", type=int, default=0)
    a = ap.parse_args()
    global THROTTLE
    THROTTLE = a.throttle_kbps * 1000 // 8
    TABLE = json.load(open(a.table))
    SUBS_DIR = a.subs
    http = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    http.daemon_threads = True
    tcp = TcpServer(("127.0.0.1", a.dns_port), DnsTcp)
    dns_port = tcp.server_address[1]
    udp = UdpServer(("127.0.0.1", dns_port), DnsUdp)
    for s in (tcp, udp):
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print(json.dumps({"http": http.server_address[1], "dns": dns_port}), flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
