"""Stand-in for the game's player and skin services: api.mojang.com (name -> uuid),
sessionserver.mojang.com (profile with the base64 textures property), textures.minecraft.net
(skin PNGs by hash) and the skin upload of api.minecraftservices.com (classic/slim, a PNG file or
a texture URL), which changes what later lookups return. Players: stubs/data/players/<name>.json;
their plain skins are drawn in start() from the colours given there (skin, shirt, trousers)."""
import base64, glob, hashlib, json, os, re, struct, time, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
HOSTS = ["api.mojang.com", "sessionserver.mojang.com", "textures.minecraft.net", "api.minecraftservices.com"]
PLAYERS = {}  # name -> its data, plus "uuid" and the worn skin ("hash", "slim")
TEXTURES = {}  # hash -> PNG


def start():
    for path in sorted(glob.glob(os.path.join(HERE, "data", "players", "*.json"))):
        name = os.path.basename(path)[:-5]
        p = json.load(open(path))
        p["uuid"] = hashlib.md5(("player:" + name).encode()).hexdigest()
        p["hash"] = store(draw(p))
        p["slim"] = bool(p.get("slim"))
        PLAYERS[name] = p


def png(w, h, px):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = b"".join(b"\0" + bytes(v for c in row for v in c) for row in px)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def draw(p):
    """A plain skin: head in skin colour with eyes, shirt on body and arms, trousers on the legs."""
    h = 32 if p.get("legacy") else 64
    skin, shirt, pants = (tuple(int(c[i:i + 2], 16) for i in (1, 3, 5)) + (255,) for c in p["colors"])
    px = [[(0, 0, 0, 0)] * 64 for _ in range(h)]

    def fill(x, y, w, hh, c):
        for yy in range(y, y + hh):
            px[yy][x:x + w] = [c] * w
    fill(0, 0, 32, 16, skin)
    fill(0, 16, 16, 16, pants); fill(16, 16, 40, 16, shirt)
    if h == 64:
        fill(16, 48, 16, 16, pants); fill(32, 48, 16, 16, shirt)
    fill(9, 12, 2, 1, (255, 255, 255, 255)); fill(13, 12, 2, 1, (255, 255, 255, 255))
    fill(10, 12, 1, 1, (40, 40, 90, 255)); fill(13, 12, 1, 1, (40, 40, 90, 255))
    return png(64, h, px)


def store(data):
    h = hashlib.sha256(data).hexdigest()
    TEXTURES[h] = data
    return h


def by_name(name):
    return next((n for n in PLAYERS if n.lower() == name.lower()), None)


def texture(name):
    return "http://textures.minecraft.net/texture/" + PLAYERS[name]["hash"]


def profile(name):
    """The game services' profile of a player, as /minecraft/profile answers it."""
    p = PLAYERS[name]
    return {"id": p["uuid"], "name": name}


def upload(req, name):
    ctype = req.headers.get("Content-Type", "")
    if ctype.startswith("multipart/form-data"):
        boundary = ctype.split("boundary=")[1].strip('"').encode()
        fields = {}
        for part in req.body.split(b"--" + boundary)[1:-1]:
            head, _, value = part.partition(b"\r\n\r\n")
            field = re.search(rb'name="([^"]+)"', head)
            if field:
                fields[field.group(1).decode()] = value[:-2]
        data, variant = fields.get("file", b""), fields.get("variant", b"classic").decode()
    else:
        body = req.json()
        data = TEXTURES.get(body.get("url", "").rstrip("/").split("/")[-1], b"")
        variant = body.get("variant", "classic")
    if variant not in ("classic", "slim"):
        return 400, {}, {"path": req.path, "errorMessage": "Invalid variant " + variant}
    if data[:8] != b"\x89PNG\r\n\x1a\n" or struct.unpack(">II", data[16:24]) not in ((64, 64), (64, 32)):
        return 400, {}, {"path": req.path, "errorMessage": "Could not validate image data."}
    PLAYERS[name]["hash"], PLAYERS[name]["slim"] = store(data), variant == "slim"
    return 200, {}, profile(name)


def handle(req):
    if req.host == "api.mojang.com":
        m = re.fullmatch(r"/users/profiles/minecraft/([^/]+)", req.path)
        name = m and by_name(m.group(1))
        if not name:
            return 404, {}, {"path": req.path, "errorMessage": "Couldn't find any profile with name " + (m.group(1) if m else "")}
        return 200, {}, {"id": PLAYERS[name]["uuid"], "name": name}
    if req.host == "sessionserver.mojang.com":
        uuid = req.path.rsplit("/", 1)[-1].replace("-", "").lower()
        name = next((n for n, p in PLAYERS.items() if p["uuid"] == uuid), None)
        if not req.path.startswith("/session/minecraft/profile/") or not name:
            return 204, {}, b""
        skin = {"url": texture(name), **({"metadata": {"model": "slim"}} if PLAYERS[name]["slim"] else {})}
        value = {"timestamp": int(time.time() * 1000), "profileId": uuid, "profileName": name, "textures": {"SKIN": skin}}
        return 200, {}, {"id": uuid, "name": name, "properties": [
            {"name": "textures", "value": base64.b64encode(json.dumps(value).encode()).decode()}]}
    if req.host == "textures.minecraft.net":
        data = TEXTURES.get(req.path.rsplit("/", 1)[-1]) if req.path.startswith("/texture/") else None
        if data is None:
            return 404, {}, b""
        return 200, {"Content-Type": "image/png"}, data
    if req.path == "/minecraft/profile/skins" and req.method == "POST":
        import auth
        name = auth.bearer(req)
        if not name:
            return 401, {}, {"path": req.path, "errorMessage": "Unauthorized"}
        return upload(req, name)
    return None
