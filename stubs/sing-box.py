#!/usr/bin/env python3
"""
Stands in for the sing-box core (its protocols can't be had here). It reads the sing-box JSON
VpnManager writes, opens the inbound tagged "zed-local" (socks or mixed) on its listen address and
port with its users (username/password), and forwards every CONNECT directly to the target; the
configured outbounds are not spoken. Start: python3 sing-box.py run -c CONFIG.json
"""
import json, socket, struct, sys, threading, time

START = time.monotonic()


def log(level, text):
    print("%s[%04d] %s" % (level, int(time.monotonic() - START), text), flush=True)


def read_exact(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            raise EOFError("closed")
        data += chunk
    return data


def pipe(src, dst):
    try:
        while True:
            data = src.recv(65536)
            if not data:
                break
            dst.sendall(data)
    except OSError:
        pass
    finally:
        for s in (src, dst):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass


def serve(client, users):
    try:
        ver, n = read_exact(client, 2)
        methods = read_exact(client, n)
        if ver != 5:
            return client.close()
        if users:
            if 2 not in methods:
                client.sendall(b"\x05\xff")
                return client.close()
            client.sendall(b"\x05\x02")
            _, ulen = read_exact(client, 2)
            user = read_exact(client, ulen).decode()
            plen = read_exact(client, 1)[0]
            password = read_exact(client, plen).decode()
            if users.get(user) != password:
                log("ERROR", "inbound/socks[zed-local]: authentication failed for " + repr(user))
                client.sendall(b"\x01\x01")
                return client.close()
            client.sendall(b"\x01\x00")
        else:
            client.sendall(b"\x05\x00")
        _, cmd, _, atyp = read_exact(client, 4)
        if atyp == 1:
            host = socket.inet_ntoa(read_exact(client, 4))
        elif atyp == 3:
            host = read_exact(client, read_exact(client, 1)[0]).decode()
        elif atyp == 4:
            host = socket.inet_ntop(socket.AF_INET6, read_exact(client, 16))
        else:
            return client.close()
        port = struct.unpack(">H", read_exact(client, 2))[0]
        if cmd != 1:
            client.sendall(b"\x05\x07\x00\x01" + b"\x00" * 6)
            return client.close()
        try:
            remote = socket.create_connection((host, port), timeout=10)
            remote.settimeout(None)
        except OSError as e:
            log("ERROR", "outbound/direct[direct]: dial %s:%d: %s" % (host, port, e))
            client.sendall(b"\x05\x05\x00\x01" + b"\x00" * 6)
            return client.close()
        log("INFO", "inbound/socks[zed-local]: inbound connection to %s:%d" % (host, port))
        client.sendall(b"\x05\x00\x00\x01" + b"\x00" * 6)
        threading.Thread(target=pipe, args=(remote, client), daemon=True).start()
        pipe(client, remote)
    except (EOFError, OSError, ValueError):
        client.close()


def main():
    args = sys.argv[1:]
    path = args[args.index("-c") + 1] if "-c" in args else None
    if path is None:
        log("FATAL", "missing -c CONFIG")
        sys.exit(1)
    try:
        config = json.load(open(path))
    except (OSError, ValueError) as e:
        log("FATAL", "decode config at %s: %s" % (path, e))
        sys.exit(1)
    inbound = next((i for i in config.get("inbounds", []) if i.get("tag") == "zed-local"), None)
    if inbound is None or inbound.get("type") not in ("socks", "mixed"):
        log("FATAL", "initialize inbound: no socks/mixed inbound tagged zed-local")
        sys.exit(1)
    users = {u.get("username"): u.get("password") for u in inbound.get("users", [])}
    listen = inbound.get("listen", "127.0.0.1")
    port = int(inbound.get("listen_port", 10808))
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    try:
        server.bind((listen, port))
    except OSError as e:
        log("FATAL", "start service: start inbound/socks[zed-local]: listen tcp %s:%d: bind: %s" % (listen, port, e.strerror))
        sys.exit(1)
    server.listen(64)
    log("INFO", "inbound/socks[zed-local]: tcp server started at %s:%d" % (listen, port))
    log("INFO", "sing-box started (%.2fs)" % (time.monotonic() - START))
    while True:
        client, _ = server.accept()
        threading.Thread(target=serve, args=(client, users), daemon=True).start()


if __name__ == "__main__":
    main()
