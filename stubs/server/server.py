#!/usr/bin/env python3
"""Stand-in for the magazine's server (the maker's server is not available).

Serves what the data file given to it describes and keeps what it is sent:
  POST /sync/true/, /sync/false/  the MagazineConfig JSON (environment + recommendations); true/
                                  assigns a new suid, false/ keeps the posted one
  GET  /sync/                     the sync requests received (form parameters)
  POST /report                    stores the posted event array with its headers, answers 200
  GET  /report                    the stored reports; DELETE /report clears them
  GET  /notifications/<name>      the notification content array (MagazineResponseEntity fields)
  GET  /images/<name>.png         a small PNG made here
  GET  /magazine/...              the magazine page (plain HTML)
  GET  /apk/<name>                the upgrade apk (file named in the data, else a stand-in zip)
  GET  /data, POST /data          read or replace the served data while running

Python 3 standard library only. Usage:
  python3 stubs/server/server.py [DATA_FILE] [PORT]
DATA_FILE defaults to data.json beside this file; PORT to $MZ_SERVER_PORT or 8642.
"""
import html
import io
import json
import os
import re
import struct
import sys
import threading
import uuid
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

REPORT_HEADERS = ("userId", "publisherId", "publisherKey", "subPartnerId")


class State:
    """The served data and what clients sent, shared by the handler threads."""

    def __init__(self, data_file):
        self.data_file = os.path.abspath(data_file)
        with open(self.data_file, encoding="utf-8") as f:
            self.data = json.load(f)
        self.reports = []
        self.sync_requests = []
        self.lock = threading.Lock()


def make_png(width, height, rgb):
    """A solid RGB PNG with a darker diagonal stripe, so the image is not blank."""
    dark = bytes(c // 2 for c in rgb)
    rows = []
    for y in range(height):
        row = bytearray(b"\x00")  # filter type none
        for x in range(width):
            row += dark if abs(x - y) < max(2, width // 12) else bytes(rgb)
        rows.append(bytes(row))

    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows)))
            + chunk(b"IEND", b""))


def stand_in_apk():
    """A zip that is no installable package: the client's package check refuses it."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("README.txt", "Stand-in upgrade file served by stubs/server/server.py\n")
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    state = None  # set in main()

    def send_body(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, code, obj):
        self.send_body(code, json.dumps(obj, indent=1).encode("utf-8"), "application/json; charset=utf-8")

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def do_GET(self):
        state = self.state
        path = urlsplit(self.path).path
        data = state.data
        if path.rstrip("/") == "/sync":
            with state.lock:
                self.send_json(200, state.sync_requests)
        elif path.rstrip("/") == "/report":
            with state.lock:
                self.send_json(200, state.reports)
        elif path == "/data":
            self.send_json(200, data)
        elif path.startswith("/notifications/"):
            entities = data.get("notifications", {}).get(path[len("/notifications/"):])
            if entities is None:
                self.send_json(404, {"error": "no such notification content"})
            else:
                self.send_json(200, entities)
        elif re.match(r"^/images/[^/]+\.png$", path):
            name = path[len("/images/"):-len(".png")]
            spec = data.get("images", {}).get(name, {})
            color = spec.get("color", "#%06x" % (zlib.crc32(name.encode()) & 0xFFFFFF))
            rgb = bytes.fromhex(color.lstrip("#"))
            self.send_body(200, make_png(int(spec.get("width", 96)), int(spec.get("height", 96)), rgb),
                           "image/png")
        elif path.startswith("/magazine/"):
            self.send_body(200, self.magazine_page(data.get("magazine", {})).encode("utf-8"),
                           "text/html; charset=utf-8")
        elif path.startswith("/apk/"):
            file_name = data.get("apk", {}).get(path[len("/apk/"):])
            if file_name:
                with open(os.path.join(os.path.dirname(state.data_file), file_name), "rb") as f:
                    body = f.read()
            else:
                body = stand_in_apk()
            self.send_body(200, body, "application/vnd.android.package-archive")
        else:
            self.send_json(404, {"error": "not found"})

    def magazine_page(self, magazine):
        title = html.escape(magazine.get("title", "Magazine"))
        articles = "".join("<article><h2>%s</h2><p>%s</p></article>\n"
                           % (html.escape(a.get("title", "")), html.escape(a.get("text", "")))
                           for a in magazine.get("articles", []))
        # The parameters the page was opened with, so the replaced tokens can be seen.
        params = "".join("<li>%s = %s</li>" % (html.escape(k), html.escape(v))
                         for k, v in parse_qsl(urlsplit(self.path).query, keep_blank_values=True))
        return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>%s</title></head>\n"
                "<body><h1>%s</h1>\n%s<ul id=\"params\">%s</ul></body></html>\n"
                % (title, title, articles, params))

    def do_POST(self):
        state = self.state
        path = urlsplit(self.path).path
        body = self.read_body()
        sync = re.match(r"^/sync/(true|false)/?$", path)
        if sync:
            self.answer_sync(sync.group(1) == "true", dict(parse_qsl(body.decode("utf-8"), keep_blank_values=True)))
        elif path.rstrip("/") == "/report":
            status = int(state.data.get("report_status", 200))
            if status != 200:
                self.send_json(status, {"error": "report_status set in the data"})
                return
            try:
                events = json.loads(body.decode("utf-8"))
            except ValueError:
                self.send_json(400, {"error": "body is not JSON"})
                return
            with state.lock:
                state.reports.append({"headers": {h: self.headers.get(h) for h in REPORT_HEADERS},
                                      "events": events})
            self.send_body(200, b"", "text/plain")
        elif path == "/data":
            try:
                new_data = json.loads(body.decode("utf-8"))
            except ValueError:
                new_data = None
            if not isinstance(new_data, dict):
                self.send_json(400, {"error": "body is not a JSON object"})
                return
            state.data = new_data
            self.send_json(200, {"result": "data replaced"})
        else:
            self.send_json(404, {"error": "not found"})

    def answer_sync(self, new_user, params):
        state = self.state
        data = state.data
        suid = uuid.uuid4().hex if new_user else params.get("suid", "")
        with state.lock:
            state.sync_requests.append({"path": self.path, "suid": suid, "params": params})
        status = int(data.get("sync_status", 200))
        if status != 200:
            self.send_json(status, {"error": "sync_status set in the data"})
            return
        environment = dict(data.get("environment", {}))
        environment["suid"] = suid
        recommendations = []
        for rec in data.get("recommendations", []):
            rec = dict(rec)
            # The client parses "data" from a string.
            if not isinstance(rec.get("data"), str):
                rec["data"] = json.dumps(rec.get("data"))
            recommendations.append(rec)
        self.send_json(200, {"environment": environment, "recommendations": recommendations})

    def do_DELETE(self):
        if urlsplit(self.path).path.rstrip("/") == "/report":
            with self.state.lock:
                self.state.reports.clear()
            self.send_json(200, {"result": "reports cleared"})
        else:
            self.send_json(404, {"error": "not found"})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    data_file = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, "data.json")
    port = int(sys.argv[2] if len(sys.argv) > 2 else os.environ.get("MZ_SERVER_PORT", 8642))
    Handler.state = State(data_file)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Magazine server stand-in on http://localhost:%d/ serving %s" % (port, data_file), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
