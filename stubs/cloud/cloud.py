#!/usr/bin/env python3
"""Stand-in for the intercom cloud (not the real service): it publishes the cloud's MQTT commands to a
device's topic and serves the cloud HTTP routes the app calls, building every answer from the project
file it is given (re-read on each request) and from the request itself.

  cloud.py serve --port 0 --data project.json   # prints "port N" once listening
  cloud.py publish ACTION MAC ['{"field": ...}'] [--host localhost --port 11883]   # via mosquitto_pub

project.json: {"secret": "...", "page_size": 2, "device_config": {...}, "rooms": [RoomConfig...],
  "users": [UserConfig...], "access_groups": [AccessGroup...], "temp_qrcodes": [TempQRCodeConfig...],
  "qr_valid_seconds": 60}
Routes (POST JSON, signed with hex HMAC-SHA256(secret, mac + timestamp); a wrong sign gets code 401):
  /device-api/business/deviceSync/dataSync      condition "" = first page of everything, "N" = room page N
  /device-api/business/resident/deliveryResident  the users, as residents
  /device-api/business/qrcode/generateQrCode    a QR code made from the mac and time
  /upload (multipart base64Str, mac, sign, timestamp) stores the image, answers its URLs
  GET /files/NAME                               a file beside project.json (upgrade images, face photos)
"""
import argparse, base64, cgi, hashlib, hmac, json, os, subprocess, sys, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = None


def project():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def sign_ok(p, mac, timestamp, sign):
    want = hmac.new(p.get("secret", "").encode(), (mac + timestamp).encode(), hashlib.sha256).hexdigest()
    return hmac.compare_digest(want, sign or "")


def data_sync(p, condition):
    rooms, size = p.get("rooms", []), int(p.get("page_size", 50))
    page = int(condition) if condition else 0
    chunk = rooms[page * size:(page + 1) * size]
    next_id = str(page + 1) if (page + 1) * size < len(rooms) else None
    room_page = {"type": "room_config_full", "roomConfig": chunk, "nextId": next_id}
    if page:
        return [room_page]
    out = []
    if "device_config" in p:
        out.append({"type": "device_config", "deviceConfig": p["device_config"]})
    out.append(room_page)
    out.append({"type": "project_config_full",
                "projectConfig": {"accessGroup": p.get("access_groups", []), "nextAcGroupId": ""}})
    out.append({"type": "user_config_full", "userConfig": p.get("users", [])})
    out.append({"type": "temp_qrcode_config", "tempQRCodeConfig": p.get("temp_qrcodes", [])})
    return out


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="application/json", head=False):
        raw = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        if not head:
            self.wfile.write(raw)

    def do_GET(self, head=False):
        name = os.path.basename(self.path.split("?")[0])
        path = os.path.join(os.path.dirname(DATA), name)
        if not self.path.startswith("/files/") or not os.path.isfile(path):
            return self.answer(404, {"code": 404, "msg": "no such file", "data": None})
        with open(path, "rb") as f:
            self.answer(200, f.read(), "application/octet-stream", head)

    def do_HEAD(self):
        self.do_GET(True)

    def do_POST(self):
        p = project()
        if self.path == "/upload":
            form = cgi.FieldStorage(fp=self.rfile, headers=self.headers,
                                    environ={"REQUEST_METHOD": "POST", "CONTENT_TYPE": self.headers["Content-Type"]})
            req = {k: form.getvalue(k) for k in ("base64Str", "mac", "sign", "timestamp")}
        else:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if not sign_ok(p, req.get("mac", ""), req.get("timestamp", ""), req.get("sign")):
            return self.answer(200, {"code": 401, "msg": "bad sign", "data": None})
        if self.path == "/device-api/business/deviceSync/dataSync":
            data = data_sync(p, req.get("condition", ""))
        elif self.path == "/device-api/business/resident/deliveryResident":
            data = [{"userId": str(u["userId"]), "fullName": u.get("fullName", ""), "buildingName": u.get("buildingName", ""),
                     "unitName": u.get("unitName", ""), "roomName": u.get("roomName", "")} for u in p.get("users", [])]
        elif self.path == "/device-api/business/qrcode/generateQrCode":
            code = hashlib.sha256((req["mac"] + req["timestamp"]).encode()).hexdigest()[:32]
            data = {"type": req.get("type", 2), "qrCode": code, "validSeconds": int(p.get("qr_valid_seconds", 60))}
        elif self.path == "/upload":
            name = "snap-%s-%s.jpg" % (req["mac"].replace(":", ""), req["timestamp"])
            with open(os.path.join(os.path.dirname(DATA), name), "wb") as f:
                f.write(base64.b64decode(req["base64Str"].split(",")[-1]))  # plain or data: URI
            url = "http://%s/files/%s" % (self.headers["Host"], name)
            data = {"screenshot": url, "thumbnail": url}
        else:
            return self.answer(404, {"code": 404, "msg": "no such route", "data": None})
        self.answer(200, {"code": 0, "msg": "ok", "data": data})

    def log_message(self, fmt, *args):
        sys.stderr.write("cloud: " + fmt % args + "\n")


def main():
    global DATA
    ap = argparse.ArgumentParser()
    sub = ap.add_subparsers(dest="cmd", required=True)
    s = sub.add_parser("serve")
    s.add_argument("--port", type=int, default=0)
    s.add_argument("--data", required=True)
    pub = sub.add_parser("publish")
    pub.add_argument("action")
    pub.add_argument("mac")
    pub.add_argument("fields", nargs="?", default="{}")
    pub.add_argument("--host", default="localhost")
    pub.add_argument("--port", type=int, default=11883)
    a = ap.parse_args()
    if a.cmd == "serve":
        DATA = os.path.abspath(a.data)
        srv = ThreadingHTTPServer(("localhost", a.port), Handler)
        print("port", srv.server_address[1], flush=True)
        srv.serve_forever()
    else:
        msg = {"action": a.action, "mac_address": a.mac, "msg_id": uuid.uuid4().hex, "version": "20250430",
               "timestamp": str(int(time.time()))}
        msg.update(json.loads(a.fields))
        subprocess.run(["mosquitto_pub", "-h", a.host, "-p", str(a.port), "-q", "1", "-t", "TO_DEVICE_MESSAGE_" + a.mac,
                        "-m", json.dumps(msg)], check=True)
        print(json.dumps(msg))


if __name__ == "__main__":
    main()
