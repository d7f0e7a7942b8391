#!/usr/bin/env python3
"""Stand-in for the backend that commands the phones: not the real server, only the six paths
that the app calls, for trying the app on this machine. Standard library only.

    python3 stubs/backend.py PORT TOKEN COMMANDS.json

Serves http://127.0.0.1:PORT/api/, hands out the commands of COMMANDS.json (a list of objects
with command_type, to_number, body, message_id, history_days) until each is acknowledged, and
prints each request that it takes as one line.
"""
import json
import re
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer

port, token, command_file = int(sys.argv[1]), sys.argv[2], sys.argv[3]
with open(command_file) as f:
    created_at = datetime.now(timezone.utc).isoformat()
    pending = {i: {**c, "command_id": i, "created_at": created_at} for i, c in enumerate(json.load(f), 1)}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        self.answer(json.loads(self.rfile.read(int(self.headers["Content-Length"]))))

    def answer(self, body):
        print(self.command, self.path, json.dumps(body) if body is not None else "", flush=True)
        path = self.path.removeprefix("/api/")
        ack = re.fullmatch(r"device/commands/(\d+)/ack", path)
        if self.headers.get("Authorization") != f"Bearer {token}":
            self.reply(401, {"detail": "invalid device token"})
        elif path == "device/heartbeat":
            self.reply(200, {"status": "ok", "device_id": 1})
        elif path == "device/commands":
            self.reply(200, list(pending.values()))
        elif ack:
            pending.pop(int(ack.group(1)), None)
            self.reply(200, {"status": "ok"})
        elif path in ("device/messages/status", "device/messages/inbound"):
            self.reply(200, {"status": "ok"})
        elif path == "device/messages/history":
            self.reply(200, {"status": "ok", "imported_count": len(body["messages"])})
        else:
            self.reply(404, {"detail": "not found"})

    def reply(self, code, data):
        payload = json.dumps(data).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, *args):
        pass


HTTPServer(("127.0.0.1", port), Handler).serve_forever()
