#!/usr/bin/env python3
"""
Stands in for the DNS resolver scanner program that ProcessScanBackend runs. It reads one line of
config JSON (a ScanRequest) from stdin, then probes each target resolver with real DNS queries over
UDP (and TCP when asked) for the request's domain and record type, and writes NDJSON events to
stdout: {"type":"progress",...ScanProgress}, {"type":"result","result":{...ResolverResult}} and a
final {"type":"done","reason":...}. Only resolvers on 127.0.0.1 are probed; any other target is
counted as skipped. Closing stdin stops the scan. Start: python3 zedscan.py
"""
import json, random, socket, struct, sys, threading, time

TYPES = {"A": 1, "NS": 2, "CNAME": 5, "PTR": 12, "MX": 15, "TXT": 16, "AAAA": 28}
stopped = threading.Event()


def emit(obj):
    sys.stdout.write(json.dumps(obj) + "\n")
    sys.stdout.flush()


def query(qid, name, qtype):
    q = struct.pack(">HHHHHH", qid, 0x0100, 1, 0, 0, 0)
    for label in name.strip(".").split("."):
        q += bytes([len(label)]) + label.encode()
    return q + b"\x00" + struct.pack(">HH", qtype, 1)


def parse(reply, qid):
    """(rcode, answer count) of a reply to qid, or None when it is not one."""
    if len(reply) < 12:
        return None
    rid, flags, _, an = struct.unpack(">HHHH", reply[:8])
    if rid != qid or not flags & 0x8000:
        return None
    return flags & 0x0F, an


def probe_udp(ip, port, name, qtype, timeout):
    qid = random.randint(1, 65535)
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.settimeout(timeout)
    try:
        start = time.monotonic()
        s.sendto(query(qid, name, qtype), (ip, port))
        while True:
            data, _ = s.recvfrom(4096)
            got = parse(data, qid)
            if got is not None:
                return got, (time.monotonic() - start) * 1000
    except OSError:
        return None, None
    finally:
        s.close()


def probe_tcp(ip, port, name, qtype, timeout):
    qid = random.randint(1, 65535)
    try:
        start = time.monotonic()
        with socket.create_connection((ip, port), timeout=timeout) as s:
            q = query(qid, name, qtype)
            s.sendall(struct.pack(">H", len(q)) + q)
            head = s.recv(2)
            if len(head) < 2:
                return None, None
            need, data = struct.unpack(">H", head)[0], b""
            while len(data) < need:
                chunk = s.recv(need - len(data))
                if not chunk:
                    return None, None
                data += chunk
            return parse(data, qid), (time.monotonic() - start) * 1000
    except OSError:
        return None, None


def watch_stdin():
    for _ in sys.stdin:
        pass
    stopped.set()


def main():
    line = sys.stdin.readline()
    try:
        req = json.loads(line)
    except ValueError as e:
        emit({"type": "done", "reason": "error", "error": "bad config: %s" % e})
        return
    threading.Thread(target=watch_stdin, daemon=True).start()
    targets = req.get("targets", [])[int(req.get("resumeAt", 0)):]
    port = int(req.get("port", 53))
    name = req.get("domain", "google.com")
    qtype = TYPES.get(str(req.get("type", "A")).upper(), 1)
    timeout = max(0.2, int(req.get("timeoutMs", 2500)) / 1000.0)
    tries = 3
    started = time.monotonic()
    counts = {"planned": len(targets), "walked": 0, "skipped": 0, "sent": 0, "done": 0, "recv": 0, "found": 0,
              "refused": 0, "servfail": 0, "other": 0, "timeouts": 0}
    for ip in targets:
        if stopped.is_set():
            break
        counts["walked"] += 1
        if ip != "127.0.0.1":
            # A skipped target leaves the plan, as the scanner counts it.
            counts["planned"] -= 1
            counts["skipped"] += 1
            continue
        rtts, rcode = [], None
        for _ in range(tries):
            counts["sent"] += 1
            got, rtt = probe_udp(ip, port, name, qtype, timeout)
            if got is None:
                counts["timeouts"] += 1
                continue
            counts["recv"] += 1
            rcode = got[0]
            rtts.append(rtt)
        counts["done"] += 1
        tcp_ok, tcp_rtt = None, None
        if req.get("tcp"):
            got, rtt = probe_tcp(ip, port, name, qtype, timeout)
            tcp_ok, tcp_rtt = got is not None, (int(rtt) if rtt is not None else None)
        alive = bool(rtts) and rcode in (0, 3)
        if rcode == 5:
            counts["refused"] += 1
        elif rcode == 2:
            counts["servfail"] += 1
        elif rcode not in (None, 0, 3):
            counts["other"] += 1
        if alive:
            counts["found"] += 1
            rtts.sort()
            loss = 1 - len(rtts) / tries
            avg = sum(rtts) / len(rtts)
            score = max(0, min(100, int(100 - avg / 10 - loss * 50)))
            result = {"ip": ip, "port": port, "score": score, "alive": True, "rtt": int(avg), "rttMin": int(rtts[0]),
                      "rttP90": int(rtts[min(len(rtts) - 1, int(len(rtts) * 0.9))]),
                      "jitter": int(rtts[-1] - rtts[0]), "loss": loss, "via": "udp",
                      "nxOk": rcode in (0, 3), "tcp": tcp_ok, "tcpRtt": tcp_rtt}
            emit({"type": "result", "result": result})
        elapsed = int((time.monotonic() - started) * 1000)
        emit(dict(counts, type="progress", elapsedMs=elapsed, rate=int(counts["sent"] / max(elapsed / 1000, 0.001))))
    elapsed = int((time.monotonic() - started) * 1000)
    emit(dict(counts, type="progress", elapsedMs=elapsed, sweepDone=True))
    emit({"type": "done", "reason": "stopped" if stopped.is_set() else "finished"})


if __name__ == "__main__":
    main()
