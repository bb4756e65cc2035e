#!/usr/bin/env python3
"""Stand-in for every internet host the launcher talks to (one HTTPS server on port 443).

Each module stubs/<name>.py that defines HOSTS (host names) and handle(req) answers for its hosts
(None = not mine: the next module of that host is asked, then 404); handle returns
(status, headers, body) with body bytes, str or a dict/list sent as JSON. A module's start(), if
any, runs once before serving. This file only routes by the request's Host header. It also makes the self-signed certificate for
all those names and the Java truststore that trusts it (stubs/.generated/). Usage:
    python3 stubs/server.py [--port 443]
"""
import glob, http.server, importlib, json, os, socketserver, ssl, subprocess, sys, urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
GEN = os.path.join(HERE, ".generated")
sys.path.insert(0, HERE)


class Request:
    def __init__(self, handler, body):
        self.method = handler.command
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        url = urllib.parse.urlsplit(handler.path)
        self.path = url.path
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        self.body = body

    def json(self):
        return json.loads(self.body or b"null")

    def form(self):
        return {k: v[-1] for k, v in urllib.parse.parse_qs(self.body.decode()).items()}

    def base(self):
        return "https://" + self.host


def modules():
    found = []
    for path in sorted(glob.glob(os.path.join(HERE, "*.py"))):
        name = os.path.basename(path)[:-3]
        if name == "server":
            continue
        try:
            mod = importlib.import_module(name)
        except Exception as e:  # one broken module must not stop the others
            print("stub module %s not loaded: %r" % (name, e), file=sys.stderr)
            continue
        if hasattr(mod, "HOSTS") and hasattr(mod, "handle"):
            found.append(mod)
    return found


ROUTES = {}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        req = Request(self, body)
        res = None
        try:
            for mod in ROUTES.get(req.host, []):
                res = mod.handle(req)
                if res is not None:
                    break
        except Exception as e:  # a stand-in fault is a 500, as a real server's would be
            import traceback; traceback.print_exc()
            res = (500, {}, {"error": str(e)})
        if res is None:
            res = (404, {}, {"error": "not found", "path": req.path})
        status, headers, data = res
        if isinstance(data, (dict, list)):
            data = json.dumps(data).encode()
            headers = {"Content-Type": "application/json", **headers}
        elif isinstance(data, str):
            data = data.encode()
            headers = {"Content-Type": "text/plain; charset=utf-8", **headers}
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = answer

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host"), fmt % args))


def certificate(hosts):
    """Self-signed certificate for all host names, and a truststore holding it; remade when the names change."""
    os.makedirs(GEN, exist_ok=True)
    names = ",".join("DNS:" + h for h in sorted(set(hosts) | {"localhost"}))
    crt, key, store = (os.path.join(GEN, n) for n in ("stub.crt", "stub.key", "truststore.jks"))
    stamp = os.path.join(GEN, "names")
    if os.path.exists(store) and os.path.exists(stamp) and open(stamp).read() == names:
        return crt, key
    for f in (crt, key, store):
        if os.path.exists(f):
            os.remove(f)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-keyout", key, "-out", crt, "-subj", "/CN=dnz-stubs", "-addext", "subjectAltName=" + names],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "dnz-stubs", "-file", crt,
                    "-keystore", store, "-storepass", "changeit"], check=True, capture_output=True)
    open(stamp, "w").write(names)
    return crt, key


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 443
    for mod in modules():
        for h in mod.HOSTS:
            ROUTES.setdefault(h, []).append(mod)
        if hasattr(mod, "start"):
            mod.start()
    crt, key = certificate(ROUTES.keys())
    httpd = Server((os.environ.get("STUB_IP", "127.0.0.1"), port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(crt, key)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True)
    print("stand-in server on port %d for %s" % (port, ", ".join(sorted(ROUTES))), flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
