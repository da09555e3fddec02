#!/usr/bin/env python3
"""Stand-in for the app's outside servers, on this machine only (started by stubs/start).

- HTTPS on 127.0.0.1:443 and [::1]:443, for server.example (the API server of IpApi) and
  news-site.example (the image host of NewsCardAdapter): the caller's address, its time zone from
  zones.tsv, and the news of news.json with its pictures (news.png).
- STUN on UDP 127.0.0.1:19302 and [::1]:19302, for stun.l.google.com and stun1.l.google.com
  (StunPublicIp): a Binding Request gets the sender's address back as XOR-MAPPED-ADDRESS.

Usage: server.py CERT KEY PIDFILE
"""
import ipaddress
import json
import math
import os
import socket
import ssl
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE_SIZE = 5
MAGIC_COOKIE = 0x2112A442

with open(os.path.join(HERE, "zones.tsv"), encoding="utf-8") as f:
    ZONES = [(ipaddress.ip_network(net), zone) for net, zone in
             (line.split() for line in f if line.strip() and not line.startswith("#"))]
with open(os.path.join(HERE, "news.json"), encoding="utf-8") as f:
    NEWS = json.load(f)
with open(os.path.join(HERE, "news.png"), "rb") as f:
    PICTURE = f.read()
IMAGES = {n["image"] for n in NEWS if n["image"]}


def zone_of(ip):
    addr = ipaddress.ip_address(ip)
    return next((zone for net, zone in ZONES if addr.version == net.version and addr in net), None)


def card(n):
    return {k: n[k] for k in ("id", "title", "slug", "description", "image", "views", "created_at", "category")}


class Api(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        ip = self.client_address[0]
        if url.path in IMAGES:
            return self.reply(200, PICTURE, "image/png")
        if url.path == "/api/ip":
            return self.json(200, {"ip": ip})
        if url.path == "/api/ip/geo":
            geo = {"ip": ip}
            zone = zone_of(ip)
            if zone:
                geo["timezone"] = zone
            return self.json(200, geo)
        if url.path == "/api/news":
            page = int(parse_qs(url.query).get("page", ["1"])[0])
            last = max(1, math.ceil(len(NEWS) / PAGE_SIZE))
            items = NEWS[(page - 1) * PAGE_SIZE:page * PAGE_SIZE] if page >= 1 else []
            return self.json(200, {"success": True, "data": [card(n) for n in items],
                                   "page": page, "last_page": last})
        if url.path.startswith("/api/news/blogs/"):
            n = next((n for n in NEWS if str(n["id"]) == url.path.rsplit("/", 1)[1]), None)
            if n:
                keys = ("title", "content", "image", "description", "created_at", "views", "category")
                return self.json(200, {"status": "success", "data": {k: n[k] for k in keys}})
        if url.path == "/news/pinned":
            n = next((n for n in NEWS if n.get("pinned")), None)
            if n:
                return self.json(200, {"success": True, "data": {"id": n["id"], "title": n["title"]}})
        self.json(404, {"success": False, "message": "not found"})

    def json(self, code, body):
        self.reply(code, json.dumps(body, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def reply(self, code, data, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Api6(ThreadingHTTPServer):
    address_family = socket.AF_INET6


def stun_reply(data, sender):
    """A Binding Success Response to a Binding Request, or None for anything else."""
    if len(data) < 20:
        return None
    kind, _, cookie = struct.unpack("!HHI", data[:8])
    if kind != 0x0001 or cookie != MAGIC_COOKIE:
        return None
    tx = data[8:20]
    addr = ipaddress.ip_address(sender[0])
    port = sender[1] ^ (MAGIC_COOKIE >> 16)
    key = struct.pack("!I", MAGIC_COOKIE) + tx
    raw = bytes(b ^ k for b, k in zip(addr.packed, key))
    value = struct.pack("!BBH", 0, 1 if addr.version == 4 else 2, port) + raw
    attr = struct.pack("!HH", 0x0020, len(value)) + value
    return struct.pack("!HHI", 0x0101, len(attr), MAGIC_COOKIE) + tx + attr


def stun(family, host):
    sock = socket.socket(family, socket.SOCK_DGRAM)
    sock.bind((host, 19302))
    while True:
        data, sender = sock.recvfrom(2048)
        answer = stun_reply(data, sender)
        if answer:
            sock.sendto(answer, sender)


def main():
    cert, key, pidfile = sys.argv[1:4]
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert, key)
    servers = [ThreadingHTTPServer(("127.0.0.1", 443), Api), Api6(("::1", 443), Api)]
    for s in servers:
        s.socket = tls.wrap_socket(s.socket, server_side=True)
        threading.Thread(target=s.serve_forever, daemon=True).start()
    for family, host in ((socket.AF_INET, "127.0.0.1"), (socket.AF_INET6, "::1")):
        threading.Thread(target=stun, args=(family, host), daemon=True).start()
    with open(pidfile, "w") as f:
        f.write(str(os.getpid()))
    threading.Event().wait()


if __name__ == "__main__":
    main()
