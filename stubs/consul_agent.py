#!/usr/bin/env python3
"""Stand-in for a Consul agent (no Consul can be installed here).

Serves only the HTTP API the gateway and the backend stand-in use: service register and
deregister, agent checks, catalog services (with X-Consul-Index and blocking waits) and the
health of one service. It runs each registered HTTP check itself every few seconds and marks
it passing or critical.  Usage: consul_agent.py [port]   (default 8500, on 127.0.0.1)
"""
import json
import re
import sys
import threading
import time
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

NODE = "stub-node"
services = {}  # id -> {"service": registration, "status": check status}
index = [1]
changed = threading.Condition()


def bump():
    with changed:
        index[0] += 1
        changed.notify_all()


def check_of(reg):
    return reg.get("Check") or (reg.get("Checks") or [{}])[0]


def check_json(sid, entry):
    reg = entry["service"]
    return {"Node": NODE, "CheckID": "service:" + sid, "Name": "Service '%s' check" % reg["Name"],
            "Status": entry["status"], "Notes": "", "Output": "", "ServiceID": sid,
            "ServiceName": reg["Name"], "ServiceTags": reg.get("Tags") or []}


def run_checks():
    while True:
        for sid, entry in list(services.items()):
            url = check_of(entry["service"]).get("HTTP")
            if not url:
                continue
            try:
                with urllib.request.urlopen(url, timeout=3) as reply:
                    entry["status"] = "passing" if reply.status < 300 else "critical"
            except Exception:
                entry["status"] = "critical"
        time.sleep(2)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("X-Consul-Index", str(index[0]))
        self.send_header("X-Consul-Knownleader", "true")
        self.send_header("X-Consul-Lastcontact", "0")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_PUT(self):
        path = urlparse(self.path).path
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if path == "/v1/agent/service/register":
            reg = json.loads(body)
            sid = reg.get("ID") or reg["Name"]
            services[sid] = {"service": reg, "status": check_of(reg).get("Status") or "critical"}
            bump()
            return self.reply(200)
        match = re.fullmatch(r"/v1/agent/service/deregister/(.+)", path)
        if match:
            services.pop(match.group(1), None)
            bump()
            return self.reply(200)
        self.reply(404)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        if url.path == "/v1/agent/checks":
            return self.reply(200, {"service:" + sid: check_json(sid, e) for sid, e in list(services.items())})
        if url.path == "/v1/catalog/services":
            wait = float(re.sub(r"[^0-9.]", "", query.get("wait", ["0"])[0]) or 0)
            with changed:
                if query.get("index", [""])[0] == str(index[0]):
                    changed.wait(min(wait, 5))
            names = {"consul": []}
            for entry in list(services.values()):
                names[entry["service"]["Name"]] = entry["service"].get("Tags") or []
            return self.reply(200, names)
        match = re.fullmatch(r"/v1/health/service/(.+)", url.path)
        if match:
            result = []
            for sid, entry in list(services.items()):
                reg = entry["service"]
                if reg["Name"] != match.group(1) or ("passing" in query and entry["status"] != "passing"):
                    continue
                result.append({
                    "Node": {"Node": NODE, "Address": "127.0.0.1", "Datacenter": "dc1"},
                    "Service": {"ID": sid, "Service": reg["Name"], "Tags": reg.get("Tags") or [],
                                "Address": reg.get("Address") or "", "Meta": reg.get("Meta") or {},
                                "Port": reg.get("Port") or 0},
                    "Checks": [check_json(sid, entry)]})
            return self.reply(200, result)
        self.reply(404)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8500
    threading.Thread(target=run_checks, daemon=True).start()
    print("consul stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
