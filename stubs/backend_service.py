#!/usr/bin/env python3
"""Stand-in for a backend service behind the gateway.

Registers itself in the Consul stand-in under the name given on the command line, with an
HTTP check on /health, and answers any other request with JSON of the method, path, query,
headers and body it received.  Usage: backend_service.py NAME PORT [CONSUL_PORT]
"""
import json
import signal
import sys
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse


def consul(path, body=None):
    request = urllib.request.Request("http://127.0.0.1:%d%s" % (consul_port, path), method="PUT",
                                     data=json.dumps(body).encode() if body else b"")
    urllib.request.urlopen(request, timeout=5).close()


class Handler(BaseHTTPRequestHandler):
    def echo(self):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = {"method": self.command, "path": url.path, "query": url.query,
                "headers": dict(self.headers.items()),
                "body": self.rfile.read(length).decode("utf-8", "replace")}
        if url.path == "/health":
            body = {"status": "UP"}
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = echo


if __name__ == "__main__":
    name, port = sys.argv[1], int(sys.argv[2])
    consul_port = int(sys.argv[3]) if len(sys.argv) > 3 else 8500
    service_id = "%s-%d" % (name, port)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    consul("/v1/agent/service/register", {
        "ID": service_id, "Name": name, "Address": "127.0.0.1", "Port": port,
        "Check": {"HTTP": "http://127.0.0.1:%d/health" % port, "Interval": "5s"}})

    def stop(*_):
        consul("/v1/agent/service/deregister/" + service_id)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("%s stand-in on 127.0.0.1:%d" % (name, port), flush=True)
    server.serve_forever()
