#!/usr/bin/env python3
# Licence-server stand-in for game3's licence check (mrcURL in /d/lang, address from the JAD
# property MRC-URL). The real server is not available; this one refuses every request: it answers
# "invalid", so the game shows "License: invalid" and ends. Usage: python3 stubs/licence_server.py [port]
import http.server
import sys


class Refuse(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain')
        self.end_headers()
        self.wfile.write(b'invalid')

    do_POST = do_GET


http.server.HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8766), Refuse).serve_forever()
