#!/usr/bin/env python3
"""Stand-in for the app's account API and its Worker fallback, which can't be had here.

Serves only what api/FluxWorkerClient calls: POST /api/register, POST /api/login,
GET /api/status?email=... (the API base being <server>/api), and the Worker's POST /register and
POST /status (the Worker base being <server>). Accounts live in the JSON file named at start,
{"accounts": [...]}, each with name, subId, quotaGb, totalBytes, enable, reason, usedBytes and
links (a link is a share-link string, or {"url": ..., "label": ...}). The file is read on every
request, so an operator enables an account or sets its usage, reason or links by editing it.

Usage: python3 account_server.py ACCOUNTS.json [PORT]   (PORT 0 or absent: any free port)
It listens on 127.0.0.1 and prints "listening on 127.0.0.1:PORT" once ready.
"""
import json
import os
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

GIB = 1024 * 1024 * 1024
lock = threading.Lock()
accounts_path = sys.argv[1]


def load():
    if not os.path.exists(accounts_path):
        return {"accounts": []}
    with open(accounts_path, encoding="utf-8") as f:
        return json.load(f)


def save(data):
    tmp = accounts_path + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(data, f, indent=2, ensure_ascii=False)
    os.replace(tmp, accounts_path)


def find(data, name):
    name = (name or "").strip().lower()
    return next((a for a in data["accounts"] if a["name"] == name), None)


def register(body):
    name = (body.get("username") or body.get("email") or "").strip().lower()
    gb = int(body.get("quotaGb") or body.get("gb") or 1)
    if not name:
        return {"success": False, "message": "Falta el nombre de usuario."}
    with lock:
        data = load()
        if find(data, name):
            return {"success": False, "message": "Ese nombre de usuario ya existe."}
        account = {"name": name, "subId": uuid.uuid4().hex, "quotaGb": gb, "totalBytes": gb * GIB,
                   "enable": False, "reason": None, "usedBytes": 0, "links": []}
        data["accounts"].append(account)
        save(data)
    return {"success": True, "enable": False, "subId": account["subId"], "totalBytes": account["totalBytes"],
            "message": pending_message(account)}


def pending_message(account):
    if account.get("reason") == "depleted":
        return "Tu cuota de datos se ha agotado."
    return "Cuenta creada (%d GB). Esperando activación." % account["quotaGb"]


def status(name):
    with lock:
        account = find(load(), name)
    if account is None:
        return {"success": False, "enable": False, "message": "Usuario no encontrado."}
    enabled = bool(account.get("enable"))
    reply = {"success": True, "enable": enabled, "reason": account.get("reason"), "email": account["name"],
             "subId": account["subId"], "totalBytes": account["totalBytes"],
             "usedBytes": account.get("usedBytes", 0),
             "message": "" if enabled else pending_message(account)}
    if enabled:
        links = account.get("links", [])
        reply["endpoints"] = [link for link in links if isinstance(link, dict)]
        reply["links"] = [link for link in links if isinstance(link, str)]
    return reply


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/api/status":
            self.reply(status(parse_qs(url.query).get("email", [""])[0]))
        else:
            self.reply({"success": False, "message": "Not found"}, 404)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply({"success": False, "message": "JSON inválido."}, 400)
        path = urlparse(self.path).path
        if path in ("/api/register", "/register"):
            self.reply(register(body))
        elif path in ("/api/login", "/status"):
            self.reply(status(body.get("email") or body.get("username")))
        else:
            self.reply({"success": False, "message": "Not found"}, 404)

    def reply(self, body, code=200):
        payload = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print("listening on 127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
