#!/usr/bin/env python3
"""Stand-in for the backend, to try the example on this machine: a static-file HTTPS server on
localhost. It serves the files of the current folder. Usage: local_https_backend.py PORT CERT KEY
(PEM files of a certificate for localhost and its key)."""
import http.server
import ssl
import sys

port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
server = http.server.ThreadingHTTPServer(("localhost", port), http.server.SimpleHTTPRequestHandler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
