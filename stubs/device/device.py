#!/usr/bin/env python3
"""Stand-in for the door station's native side, for runs off the device (Python 3, standard library only).

It stands in for
- the native daemons behind the app's dmsg bus (talk/SIP/video, face, LAN settings, root and upgrade helper, apps,
  control, cloud logger): one UDP port each on 127.0.0.1, read from the one port table, PORTS in
  src/main/java/com/ixdavo/v700/dmsg.java (all but the app's own /ui and /searchTool ports). Each request
  "POST <url> MSG/1.0\\r\\n\\r\\n<xml>" gets "MSG/1.0 200 OK\\r\\n\\r\\n<xml>": what a url sets is kept and is what
  .../query or .../read returns (the LAN settings also go to /ixdavo/cfg/sys_lan.xml); device commands
  (/upgrade/root/cmd, /upgrade/local, relays, ...) are only recorded in the log file, never run, but the root
  helper's file copies between the device's own folders (mkdir -p, cp) are made, a relay opened
  by /control/relay/unlock is reported back as the relay driver would (/ui/v170/relay on, then off after its time),
  and a snapshot asked for by /talk/vi/snapshot is written to /var/vi_tmp.jpg and reported (/ui/talk/vi/snapshot);
- the device's FRP client program /ixdavo/bin/xfrpc (an empty file; the command that starts it is only recorded);
- the talk engine's side of a call: a queried id is found at sip:<id>@127.0.0.1, and a called side rings and, as
  the control line `callee answer|busy|noanswer` sets (answer by default), answers after a moment, is busy or rings
  on; `hangup` is the far end hanging up; a call the app stops (/talk/stop) is reported back as ended; DTMF keys
  from the far end of a call (`dtmf`) that are a relay's code (/access/lock/dtmfs_<i> in sys_access.xml) open it;
- the talk engine's SIP registration: each line of sys.xml is reported registered when it is enabled with a server,
  else unregistered (disabled: 0), when the app starts (its dmsg port opens) and whenever the SIP settings change;
- the daemons' messages to the app, sent on demand: control lines on stdin or on the UDP control port
  (`python3 stubs/device/device.py ctl help` lists them);
- the device's web server: HTTP on 127.0.0.1. /api/v1/<path> goes to the app as dmsg /ui/api (dmsg.API) with the
  body {"uri": "/api/v1/<path>", "method": <HTTP method>, "data": <JSON body, else the query as an object, else "">};
  the web UI's /web/<name>/<read|write> goes as dmsg /ui/web/<name>/<read|write> with the XML body; the reply body
  is the HTTP response. /data/<file> is served from /var/httpd/data or /sdcard/http (POST/PUT stores an upload in
  /sdcard/http and answers its resource_path), /cfg/<file> from the app's links in /ixdavo/cfg/http.
"""
import argparse, json, mimetypes, os, re, shlex, shutil, socket, sys, threading, time, urllib.parse
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
DMSG = os.path.join(ROOT, "src/main/java/com/ixdavo/v700/dmsg.java")
APP_OWN = ("/ui", "/searchTool")
XFRPC = "/ixdavo/bin/xfrpc"
DIRS = ("/ixdavo/cfg", "/ixdavo/data/local", "/ixdavo/data/cloud", "/sdcard/http", "/var/httpd/data")
SYS_LAN = "/ixdavo/cfg/sys_lan.xml"
SYS_XML = "/ixdavo/cfg/sys.xml"
SYS_ACCESS = "/ixdavo/cfg/sys_access.xml"
SNAPSHOT = "/var/vi_tmp.jpg"
OWN = ("/ixdavo/", "/sdcard/", "/storage/emulated/0/", "/var/httpd/", SNAPSHOT)  # where the root helper's copies may read and write
FILES = {"/data/": ("/var/httpd/data", "/sdcard/http"), "/cfg/": ("/ixdavo/cfg/http",)}
# Control shortcuts: dmsg url the app's receiver hands to its handler, the /params it fills in order, defaults.
SHORTCUTS = {
    "incoming": ("/ui/talk/start", "host ip", {}),      # TalkHelper.onTalkStart: a call comes in
    "ring": ("/ui/talk/sip/ringing", "host ip", {}),    # onSipRinging: the called side rings
    "answer": ("/ui/talk/play", "host ip", {}),         # onTalkPlay: the called side answers
    "hangup": ("/ui/talk/stop", "", {}),                # onTalkStop: the call ends
    "query": ("/ui/talk/sip/query", "url name", {}),    # onSipQuery: the url found for the queried id
    "host2id": ("/ui/talk/host2id", "host name", {}),   # onTalkHost2Id: display name of a host
    "sipresult": ("/ui/talk/sip/result", "result", {}), # onSipResult
    "sipreg": ("/ui/talk/sip/register", "line status", {}),  # Constants.onSipRegister: 1 registered, 2 not, 0 disabled
    "card": ("/ui/v170/card", "card iAuth readerType", {"iAuth": "1", "readerType": "0"}),  # AccessHelper.processCard
    "face": ("/ui/v170/face/ident", "id uid black url data", {"uid": "0", "black": "0", "url": "", "data": "0"}),  # processFace
    "qr": ("/ui/v170/qrcode", "data", {}),              # AccessHelper.processQRCode (rest of the line)
    "nfc": ("/ui/v170/nfc", "code data random", {"code": "0", "random": ""}),  # AccessEvent -> processNFC
    "ble": ("/ui/v170/ble", "building unit room user_id", {}),  # AccessHelper.processBle
    "tamper": ("/ui/v170/tamper", "", {}),              # the tamper switch opened: SysTalk.tamper
    "relay": ("/ui/v170/relay", "index onoff", {}),     # SysHttpEvent.onRelayLockEdge: a relay switched (1 on, 0 off)
    "input": ("/ui/v170/input", "index d", {}),         # SysHttpEvent.onInputDryEdge: a dry-contact input changed
    "dtmf": ("/ui/talk/dtmf", "dtmf", {}),              # SysWebRelayAction: DTMF keys from the far end of a call
    "snapshot": ("/ui/talk/vi/snapshot", "", {}),       # CameraSnapshotUtil: the picture asked for is in /var/vi_tmp.jpg
    "search": ("/searchTool", "active type", {"active": "search", "type": "req"}),  # SearchToolDmsg (<event>)
}
HELP = ("send <url> <body> | state | help | callee answer|busy|noanswer | " + " | ".join(
    k + "".join(" <%s>" % f for f in v[1].split()) for k, v in SHORTCUTS.items()))

state = {"/talk/version": {"version": "stand-in-1.0", "mcu": "stand-in-1.0"}, "/talk/sip": {}}
faces = {}
talk = {"callee": "answer", "call": 0}  # how a called side takes a call (ctl callee), number of the current call
lock = threading.Lock()
logfile = None


def ports():
    """The port table and the REST url (dmsg.API) from dmsg.java."""
    src = open(DMSG, encoding="utf-8").read()
    table = src[src.index("PORTS"):]
    api = re.findall(r'String API = "([^"]+)"', src) or ["/ui/api"]
    return [(p, int(n)) for p, n in re.findall(r'\{"(/[^"]*)",\s*(\d+)\}', table[:table.index("};")])], api[0]


def port_for(url):
    return next((n for p, n in PORTS if url.startswith(p)), -1)


def log(line):
    line = time.strftime("%H:%M:%S ") + line.replace("\r", "").replace("\n", " ")
    print(line, flush=True)
    with lock:
        logfile.write(line + "\n")
        logfile.flush()


def parse(body):
    try:
        root = ET.fromstring(body.strip().encode("utf-8"))
    except ET.ParseError:
        return {}
    return {e.tag: (e.text or "").strip() for e in root}


def to_xml(root, d):
    esc = lambda s: str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    return "<%s>\n%s</%s>\n" % (root, "".join("<%s>%s</%s>\n" % (k, esc(v), k) for k, v in d.items()), root)


def grey_jpeg(w=320, h=240):
    """A mid-grey baseline JPEG: every 8x8 block is DC 0 and end-of-block, one 1-bit code each (the camera image)."""
    seg = lambda m, d: bytes([0xFF, m]) + (len(d) + 2).to_bytes(2, "big") + d
    table = b"\x01" + bytes(15) + b"\x00"
    sof = b"\x08" + h.to_bytes(2, "big") + w.to_bytes(2, "big") + b"\x01\x01\x11\x00"
    return (b"\xff\xd8" + seg(0xDB, b"\x00" + b"\x01" * 64) + seg(0xC0, sof) + seg(0xC4, b"\x00" + table)
            + seg(0xC4, b"\x10" + table) + seg(0xDA, b"\x01\x01\x00\x00\x3f\x00")
            + bytes((w // 8) * (h // 8) * 2 // 8) + b"\xff\xd9")


def load_lan():
    try:
        return {e.tag: (e.text or "").strip() for e in ET.parse(SYS_LAN).getroot().find("lan")}
    except (OSError, ET.ParseError, TypeError):
        return {"dhcp": "1", "ip": "192.168.68.90", "mask": "255.255.255.0", "gateway": "192.168.68.1", "dns": "8.8.8.8"}


def root_files(cmd):
    """The root helper's file copies: 'mkdir -p D' and 'cp [-f] A B' parts of cmd, on the device's own paths only."""
    for part in cmd.split("&&"):
        try:
            argv = [a for a in shlex.split(part) if not a.startswith("-") and a != "&"]
        except ValueError:
            continue
        if not argv or not all(a.startswith(OWN) for a in argv[1:]):
            continue
        if argv[0] == "mkdir" and len(argv) == 2:
            os.makedirs(argv[1], exist_ok=True)
        elif argv[0] == "cp" and len(argv) == 3 and os.path.isfile(argv[1]):
            shutil.copyfile(argv[1], argv[2])
            log("root helper copied %s to %s" % (argv[1], argv[2]))


def answer(url, body):
    """A daemon's answer to the app's request: (code, body)."""
    params = parse(body)
    log("app -> %s %s" % (url, json.dumps(params, ensure_ascii=False) if params else body.strip()))
    base, _, last = url.rpartition("/")
    with lock:
        if url == "/talk/vi/snapshot":
            with open(SNAPSHOT, "wb") as f:
                f.write(grey_jpeg())
        elif url in ("/face/register", "/face/ex/jpeg", "/face/user/fea"):
            faces[params.get("id", "")] = params
        elif url == "/face/ex/del":
            faces.pop(params.get("id", ""), None)
        elif url == "/face/local/clear":
            faces.clear()
        if (last in ("query", "read") and not params) or url == "/talk/version":
            return 200, to_xml("params", state.get(url if url == "/talk/version" else base, {}))
        state.setdefault(base, {}).update(params)
        if base == "/settings/lan":
            with open(SYS_LAN, "w", encoding="utf-8") as f:
                f.write('<?xml version="1.0" encoding="utf-8"?>\n<sys>\n' + to_xml("lan", state[base]) + "</sys>\n")
        if url in ("/talk/sip/call", "/talk/stop"):
            talk["call"] += 1  # a new call, or none: what the last one still had to send is dropped
        # a call the app stops (its hang-up, the web's /call/end) ends as the engine reports: /ui/talk/stop
        stopped = url == "/talk/stop" and talk.pop("live", False)
        if url == "/talk/sip/call":
            talk["live"] = talk["callee"] != "busy"
        call = talk["call"]
    if url == "/upgrade/root/cmd":
        root_files(params.get("cmd", ""))
    elif stopped:
        later(call, (0.1, "/ui/talk/stop", {}))
    elif url == "/talk/sip/query" and params.get("id"):
        later(call, (0.1, "/ui/talk/sip/query", {"url": "sip:%s@%s" % (params["id"], HOST)}))
    elif url == "/talk/sip/call":
        host, _, ip = params.get("url", "").partition(":")[2].partition("@")
        who = {"host": host, "ip": (ip or host).split(":")[0]}
        if talk["callee"] == "busy":
            later(call, (0.3, "/ui/talk/sip/result", {"result": "486"}), (0.1, "/ui/talk/stop", {}))
        else:
            steps = [(0.3, "/ui/talk/sip/ringing", who)]
            if talk["callee"] == "answer":
                steps.append((2.0, "/ui/talk/play", who))
            later(call, *steps)
    elif url == "/talk/vi/snapshot":  # the picture is in SNAPSHOT: the talk engine says so
        threading.Thread(target=lambda: time.sleep(0.2) or to("/ui/talk/vi/snapshot", ""), daemon=True).start()
    elif url == "/control/relay/unlock":
        relay(params.get("index", "0"), params.get("delay"), params.get("timeout"))
    return 200, ""


def relay(index, delay, timeout):
    """The relay driver: the relay switches on after delay, off after timeout (seconds), each reported to the app."""
    edges = ((float(delay or 0), 1), (float(timeout or 0), 0))
    threading.Thread(target=lambda: [time.sleep(secs) or to("/ui/v170/relay", to_xml(
        "params", {"index": index, "onoff": onoff})) for secs, onoff in edges], daemon=True).start()


def dtmf_unlock(keys):
    """The far end's DTMF keys during a call: the relay whose code they are opens, with its delay and time."""
    try:
        lock = ET.parse(SYS_ACCESS).getroot().find("lock")
    except (OSError, ET.ParseError):
        lock = None
    get = lambda name, i, default: lock.findtext("%s_%d" % (name, i), default) if lock is not None else default
    for i, default in enumerate(("#", "0", "*")):  # the relays' factory codes (SysAccess.lock.default_dtmfs)
        if keys == get("dtmfs", i, default):
            log("far end's DTMF %s opens relay %d" % (keys, i))
            relay(str(i), get("delays", i, "0"), get("timeouts", i, "3"))


def sip_lines():
    """The SIP settings in sys.xml, and each line's registration (line, status): 1 registered, 2 unregistered, 0 off."""
    try:
        sip = ET.parse(SYS_XML).getroot().find("sip")
    except (OSError, ET.ParseError):
        sip = None
    if sip is None:
        return "", [(1, 0), (2, 0)]
    lines = []
    for n, line in ((1, sip), (2, sip.find("line_1"))):
        on = line is not None and line.findtext("ex_enable", "").strip() == "1"
        proxy = line.findtext("proxy", "").strip() if on else ""
        lines.append((n, (1 if proxy.replace("sip:", "", 1) else 2) if on else 0))
    return ET.tostring(sip), lines


def registrar():
    """The talk engine registers sys.xml's SIP lines and reports them when the app starts and on each change."""
    port = ":%04X " % port_for("/ui")
    sent = None
    while True:
        time.sleep(1)
        # the app has started: its dmsg port is open
        up = any(port in open(f).read() for f in ("/proc/net/udp", "/proc/net/udp6") if os.path.exists(f))
        settings, lines = sip_lines()
        if not up:
            sent = None
        elif settings != sent:
            ok = [to("/ui/talk/sip/register", to_xml("params", {"line": n, "status": st}))[0] == 200 for n, st in lines]
            sent = settings if all(ok) else None


def later(call, *steps):
    """Sends the app the talk engine's events (seconds after the one before, url, params) while call is current."""
    def run():
        for secs, url, params in steps:
            time.sleep(secs)
            if talk["call"] != call:
                return
            to(url, to_xml("params", params))
    threading.Thread(target=run, daemon=True).start()


def daemon(sock):
    while True:
        data, peer = sock.recvfrom(65536)
        try:
            text = data.decode("utf-8")
        except UnicodeDecodeError:
            text = data.decode("gbk", "replace")
        head, _, body = text.partition("\r\n\r\n")
        words = head.split()
        try:
            code, reply = answer(words[1], body) if len(words) > 2 else (400, "")
        except Exception as e:
            code, reply = 500, ""
            log("error %s: %s" % (head, e))
        sock.sendto(("MSG/1.0 %d %s\r\n\r\n%s" % (code, "OK" if code == 200 else "Error", reply))
                    .encode("utf-8"), peer)


def to(url, body, timeout=2.0):
    """Sends the app (or any port of the table) one dmsg request; (code, reply body), code -1 without a reply."""
    port = port_for(url)
    if port < 0:
        return 0, ""
    log("-> app %s %s" % (url, body))
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        s.settimeout(timeout)
        s.sendto(("POST %s MSG/1.0\r\n\r\n%s" % (url, body)).encode("utf-8"), (HOST, port))
        try:
            while True:  # code 100 (wait): the answer follows
                head, _, reply = s.recv(65536).decode("utf-8", "replace").partition("\r\n\r\n")
                code = int(head.split()[1])
                if code != 100:
                    log("app <- %s %d %s" % (url, code, reply))
                    return code, reply
        except (socket.timeout, IndexError, ValueError):
            log("app <- %s no answer" % url)
            return -1, ""


def control(line):
    cmd, _, rest = line.strip().partition(" ")
    if cmd == "send":
        url, _, body = rest.strip().partition(" ")
        return "%d %s" % to(url, body)
    if cmd == "state":
        with lock:
            return json.dumps({"state": state, "faces": faces}, ensure_ascii=False, indent=1)
    if cmd == "callee":
        if rest.strip() in ("answer", "busy", "noanswer"):
            talk["callee"] = rest.strip()
        return "callee " + talk["callee"]
    if cmd not in SHORTCUTS:
        return HELP
    if cmd in ("hangup", "incoming"):
        with lock:
            talk["call"] += cmd == "hangup"
            talk["live"] = cmd == "incoming"
    if cmd == "dtmf" and talk.get("live"):
        dtmf_unlock(rest.strip())
    url, fields, defaults = SHORTCUTS[cmd]
    params = dict(defaults)
    args = [rest] if cmd == "qr" else rest.split()
    if cmd in ("ring", "answer", "incoming") and not args:
        params["host"] = state["/talk/sip"].get("url", "")  # the url last called
    if cmd == "face" and args:  # a face the app registered: its uid, black and url
        with lock:
            params.update({k: v for k, v in faces.get(args[0], {}).items() if k in ("uid", "black", "url")})
    params.update(zip(fields.split(), args))
    return "%d %s" % to(url, to_xml("event" if url == "/searchTool" else "params", params))


class Web(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urllib.parse.urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n else b""
        if u.path.startswith("/api/"):
            try:
                data = json.loads(body) if body.strip() else dict(urllib.parse.parse_qsl(u.query)) or ""
            except ValueError:
                data = body.decode("utf-8", "replace")
            msg = json.dumps({"uri": u.path, "method": self.command, "data": data}, ensure_ascii=False)
            self.forward(to(API, msg, 30), "application/json")
        elif u.path.startswith("/web/"):
            self.forward(to("/ui" + u.path, body.decode("utf-8", "replace"), 30), "text/xml")
        elif u.path.startswith("/data/") and self.command in ("POST", "PUT"):
            name = os.path.basename(urllib.parse.unquote(u.path))
            path = os.path.join("/sdcard/http", name)
            with open(path, "wb") as f:
                f.write(body)
            log("web stored %s (%d bytes)" % (path, len(body)))
            self.send(200, json.dumps({"resource_path": path}).encode(), "application/json")
        else:
            self.serve(urllib.parse.unquote(u.path))

    do_POST = do_PUT = do_DELETE = do_GET

    def forward(self, result, ctype):
        code, reply = result
        self.send(200 if code == 200 else 504 if code < 0 else 502, reply.encode("utf-8"), ctype)

    def serve(self, path):
        for prefix, dirs in FILES.items():
            name = path[len(prefix):]
            if path.startswith(prefix) and ".." not in name.split("/"):
                for d in dirs:
                    f = os.path.join(d, name)
                    if os.path.isfile(f):
                        with open(f, "rb") as fh:
                            return self.send(200, fh.read(), mimetypes.guess_type(f)[0] or "application/octet-stream")
        self.send(404, b"not found\n", "text/plain")

    def send(self, code, data, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        log("web " + fmt % args)


def control_port(sock):
    while True:
        line, peer = sock.recvfrom(65536)
        sock.sendto(control(line.decode("utf-8", "replace")).encode("utf-8"), peer)


def main():
    global logfile
    ap = argparse.ArgumentParser(description="stand-in for the device's daemons and web server")
    ap.add_argument("--http", type=int, default=8080, help="web server port (127.0.0.1)")
    ap.add_argument("--ctl", type=int, default=8499, help="UDP control port (127.0.0.1)")
    ap.add_argument("--log", default="/tmp/ixdavo-device.log", help="log of every request and command")
    ap.add_argument("command", nargs="*", help="ctl <line>: send one control line to the running stand-in")
    a = ap.parse_args()
    if a.command[:1] == ["ctl"]:
        with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
            s.settimeout(35)
            s.sendto(" ".join(a.command[1:]).encode("utf-8"), (HOST, a.ctl))
            print(s.recv(65536).decode("utf-8", "replace"))
        return
    for d in DIRS:
        os.makedirs(d, exist_ok=True)
    os.makedirs(os.path.dirname(XFRPC), exist_ok=True)
    open(XFRPC, "a").close()  # the device's FRP client program: the root helper's command to start it is only recorded
    logfile = open(a.log, "a", encoding="utf-8")
    state["/settings/lan"] = load_lan()
    for prefix, port in PORTS:
        if prefix not in APP_OWN:
            s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            s.bind((HOST, port))
            threading.Thread(target=daemon, args=(s,), daemon=True).start()
    c = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    c.bind((HOST, a.ctl))
    threading.Thread(target=control_port, args=(c,), daemon=True).start()
    threading.Thread(target=registrar, daemon=True).start()
    web = ThreadingHTTPServer((HOST, a.http), Web)
    threading.Thread(target=web.serve_forever, daemon=True).start()
    log("device stand-in: daemons %s, web http://%s:%d, control udp %d, log %s" % (
        ", ".join("%s=%d" % p for p in PORTS if p[0] not in APP_OWN), HOST, a.http, a.ctl, a.log))
    for line in sys.stdin:
        if line.strip():
            print(control(line), flush=True)
    threading.Event().wait()  # stdin closed: keep serving


PORTS, API = ports()
if __name__ == "__main__":
    main()
