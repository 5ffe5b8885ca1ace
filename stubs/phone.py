#!/usr/bin/env python3
"""Stand-in for a phone's file server (a device), run in the pax-peer test host on 10.231.0.3:9001.

Serves /m/<tok>?k=<key> and its companions /m/<tok>.cdg?k= and /m/<tok>.txt?k=
from the folder phone/ beside this file; phone/keys.txt holds "<tok> <24 hex key>"
lines. Range requests give 206 with Content-Range; a wrong key is 403, a missing file 404.
"""
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FOLDER = os.path.join(os.path.dirname(os.path.abspath(__file__)), "phone")
KEYS = dict(line.split() for line in open(os.path.join(FOLDER, "keys.txt")) if line.strip())
TYPES = {".cdg": "application/octet-stream", ".txt": "text/plain"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlsplit(self.path)
        m = re.fullmatch(r"/m/([av]\d+_\d+)(\.cdg|\.txt)?", u.path)
        if not m:
            return self.send_error(404)
        tok, suffix = m.group(1), m.group(2) or ""
        if KEYS.get(tok) != parse_qs(u.query).get("k", [""])[0]:
            return self.send_error(403)
        path = os.path.join(FOLDER, tok + suffix)
        if not os.path.isfile(path):
            return self.send_error(404)
        data = open(path, "rb").read()
        total, start, end = len(data), 0, len(data) - 1
        r = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if r and (r.group(1) or r.group(2)):
            if r.group(1):
                start = int(r.group(1))
                end = min(int(r.group(2)), total - 1) if r.group(2) else total - 1
            else:
                start = max(total - int(r.group(2)), 0)
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % total)
                self.send_header("Content-Length", "0")
                return self.end_headers()
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, total))
        else:
            self.send_response(200)
        self.send_header("Content-Type", TYPES.get(suffix, "application/octet-stream"))
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Accept-Ranges", "bytes")
        self.end_headers()
        self.wfile.write(data[start:end + 1])

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("10.231.0.3", 9001), Handler).serve_forever()
