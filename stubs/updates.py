"""Stand-in for the launcher's own update server (https://launcher.example/update.json and the jar
it names). The offered version is stubs/data/updates/version (or env STUB_UPDATE_VERSION); the jar
is target/dnz-launcher.jar with that Implementation-Version (only a manifest when no build exists)."""
import hashlib, os, zipfile

HOSTS = ["launcher.example"]
HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, "..", "target", "dnz-launcher.jar")


def version():
    return os.environ.get("STUB_UPDATE_VERSION") or open(os.path.join(HERE, "data", "updates", "version")).read().strip()


def build(v):
    """Makes (or reuses while the source is unchanged) the jar of version v; returns its path."""
    out = os.path.join(HERE, ".generated", "dnz-launcher-%s.jar" % v)
    src_time = os.path.getmtime(SRC) if os.path.exists(SRC) else 0
    if os.path.exists(out) and os.path.getmtime(out) >= src_time:
        return out
    os.makedirs(os.path.dirname(out), exist_ok=True)
    s = zipfile.ZipFile(SRC) if src_time else None
    manifest = s.read("META-INF/MANIFEST.MF").decode() if s else "Manifest-Version: 1.0"
    lines = [l for l in manifest.splitlines() if l and not l.startswith("Implementation-Version:")]
    with zipfile.ZipFile(out + ".tmp", "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr("META-INF/MANIFEST.MF", "\r\n".join(lines + ["Implementation-Version: " + v]) + "\r\n")
        for item in s.infolist() if s else []:
            if item.filename != "META-INF/MANIFEST.MF":
                z.writestr(item, s.read(item))
    os.replace(out + ".tmp", out)
    return out


def start():
    build(version())


def handle(req):
    v = version()
    if req.path == "/update.json":
        data = open(build(v), "rb").read()
        return 200, {}, {"version": v, "url": req.base() + "/download/dnz-launcher-%s.jar" % v,
                         "sha1": hashlib.sha1(data).hexdigest()}
    if req.path == "/download/dnz-launcher-%s.jar" % v:
        return 200, {"Content-Type": "application/java-archive"}, open(build(v), "rb").read()
    return None
