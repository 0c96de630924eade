#!/usr/bin/env python3
"""Stand-in for a CAS server (a sign-in service, not rebuilt here: nobody types a password).

/cas/login?service=URL[&username=NAME] signs NAME (default: the user given on the command line)
in at once, issues a one-time service ticket and redirects back to URL with it.
/cas/serviceValidate?ticket=T&service=URL answers the CAS 2.0 XML success with that user when T
was issued for URL and not used yet, the CAS 2.0 failure otherwise.
Usage: cas_server.py [port] [user]   (default 8443 admin, on 127.0.0.1)
"""
import sys
import uuid
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

tickets = {}  # ticket -> (service, user)
NS = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>%s</cas:serviceResponse>"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        service = query.get("service", "")
        if url.path == "/cas/login" and service:
            ticket = "ST-" + uuid.uuid4().hex
            tickets[ticket] = (service, query.get("username", default_user))
            self.send_response(302)
            self.send_header("Location", service + ("&" if "?" in service else "?") + "ticket=" + ticket)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        if url.path in ("/cas/serviceValidate", "/cas/proxyValidate"):
            issued = tickets.pop(query.get("ticket", ""), None)
            if issued and issued[0] == service:
                body = "<cas:authenticationSuccess><cas:user>%s</cas:user></cas:authenticationSuccess>" % escape(issued[1])
            else:
                body = "<cas:authenticationFailure code='INVALID_TICKET'>ticket not recognized</cas:authenticationFailure>"
            data = (NS % body).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/xml;charset=UTF-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
            return
        self.send_error(404)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
    default_user = sys.argv[2] if len(sys.argv) > 2 else "admin"
    print("CAS stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
