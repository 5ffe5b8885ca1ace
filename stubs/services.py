#!/usr/bin/env python3
"""Stand-in for the outside HTTPS services, run in the pax-peer test host.

One HTTP server for the hosts the app names; the device's network stand-in
(the tests' Net helper) maps https://HOST/PATH to http://10.231.0.3:9000/HOST/PATH.
  /api.song-search.example/search      the karaoke search server
  /www.googleapis.com/youtube/v3/...   the YouTube Data API (search, videos)
  /updates.example/version.json        the update server
  /tvjoin.example/version.json         the join server
Answers come from catalog.json and version.json beside this file.
"""
import html
import json
import os
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CATALOG = json.load(open(os.path.join(HERE, "catalog.json"), encoding="utf-8"))
VERSION = open(os.path.join(HERE, "version.json"), "rb").read()


def fold(s):
    s = unicodedata.normalize("NFD", s.lower()).replace("đ", "d")
    return "".join(c for c in s if unicodedata.category(c) != "Mn")


def words(q):
    return [w for w in fold(q).split() if w]


def matches(v, ws, fields):
    text = fold(" ".join(v.get(f, "") for f in fields))
    return all(w in text for w in ws)


def thumb(v):
    return "https://i.ytimg.com/vi/%s/mqdefault.jpg" % v["id"]


def seconds(iso):
    total, num = 0, ""
    for c in iso.replace("PT", "").replace("P", ""):
        if c.isdigit():
            num += c
        else:
            total += int(num) * {"D": 86400, "H": 3600, "M": 60, "S": 1}.get(c, 0)
            num = ""
    return total


def search_server(q):
    ws = words(q.get("q", [""])[0])
    hits = [v for v in CATALOG["videos"] if ws and matches(v, ws, ("title", "channel"))]
    return 200, {"items": [{"id": v["id"], "title": v["title"], "channel": v["channel"],
                            "desc": v.get("desc", ""), "thumb": thumb(v),
                            "dur": seconds(v["duration"])} for v in hits]}


def key_error():
    return 400, {"error": {"code": 400, "message": "API key not valid. Please pass a valid API key.",
                           "errors": [{"message": "API key not valid. Please pass a valid API key.",
                                       "domain": "global", "reason": "badRequest"}]}}


def yt_search(q):
    if q.get("key", [""])[0] not in CATALOG["keys"]:
        return key_error()
    ws = words(q.get("q", [""])[0])
    hits = [v for v in CATALOG["videos"] if ws and matches(v, ws, ("title", "channel", "desc"))]
    if not hits:  # relevance: the entries that share most words with the query
        scored = [(sum(w in fold(v["title"] + " " + v["channel"]) for w in ws), v) for v in CATALOG["videos"]]
        hits = [v for n, v in sorted(scored, key=lambda p: -p[0]) if n > 0]
    hits = hits[:int(q.get("maxResults", ["5"])[0])]
    return 200, {"kind": "youtube#searchListResponse", "items": [
        {"kind": "youtube#searchResult", "id": {"kind": "youtube#video", "videoId": v["id"]},
         "snippet": {"title": html.escape(v["title"]), "channelTitle": html.escape(v["channel"]),
                     "description": html.escape(v.get("desc", "")),
                     "thumbnails": {"default": {"url": thumb(v)}, "medium": {"url": thumb(v)}}}}
        for v in hits]}


def yt_videos(q):
    if q.get("key", [""])[0] not in CATALOG["keys"]:
        return key_error()
    ids = [i for i in q.get("id", [""])[0].split(",") if i]
    items = []
    for v in CATALOG["videos"]:
        if v["id"] not in ids:
            continue
        details = {"duration": v["duration"], "contentRating": {}}
        if v.get("ytRating"):
            details["contentRating"]["ytRating"] = v["ytRating"]
        region = {}
        if v.get("regionAllowed"):
            region["allowed"] = v["regionAllowed"]
        if v.get("regionBlocked"):
            region["blocked"] = v["regionBlocked"]
        if region:
            details["regionRestriction"] = region
        items.append({"kind": "youtube#video", "id": v["id"],
                      "status": {"embeddable": v["embeddable"], "privacyStatus": v["privacy"]},
                      "contentDetails": details})
    return 200, {"kind": "youtube#videoListResponse", "items": items}


ROUTES = {
    "/api.song-search.example/search": search_server,
    "/www.googleapis.com/youtube/v3/search": yt_search,
    "/www.googleapis.com/youtube/v3/videos": yt_videos,
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlsplit(self.path)
        if u.path in ("/updates.example/version.json", "/tvjoin.example/version.json"):
            return self.send(200, VERSION)
        route = ROUTES.get(u.path)
        if route is None:
            return self.send(404, b'{"error":"not found"}')
        code, body = route(parse_qs(u.query))
        self.send(code, json.dumps(body, ensure_ascii=False).encode("utf-8"))

    def send(self, code, body):
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("10.231.0.3", 9000), Handler).serve_forever()
