# Stand-in for the theme workshop: the catalogue https://launcher.example/workshop.json (built from
# stubs/data/workshop/items/) and the cloud library https://cloud.launcher.example/workshop/library
# (GET/PUT of the signed-in player's theme ids; the bearer token is the sign-in's id token, checked
# by the sign-in stand-in).
import glob, json, os, threading
import auth

HOSTS = ["launcher.example", "cloud.launcher.example"]
HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data", "workshop")
GEN = os.path.join(HERE, ".generated")
LIBS = os.path.join(GEN, "workshop_libraries.json")
lock = threading.Lock()


def load(path, default):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def handle(req):
    if req.host == "launcher.example":
        if req.path != "/workshop.json":
            return None
        items = [load(p, None) for p in sorted(glob.glob(os.path.join(DATA, "items", "*.json")))]
        return 200, {}, {"items": [i for i in items if i]}
    if req.path != "/workshop/library":
        return None
    player = auth.bearer(req, "id")
    if not player:
        return 401, {}, {"error": "unknown token"}
    with lock:
        libs = load(LIBS, {})
        if req.method == "PUT":
            items = (req.json() or {}).get("items")
            if not isinstance(items, list) or not all(isinstance(i, str) for i in items):
                return 400, {}, {"error": "items must be a list of ids"}
            libs[player] = list(dict.fromkeys(items))
            with open(LIBS, "w", encoding="utf-8") as f:
                json.dump(libs, f)
        elif req.method != "GET":
            return 405, {}, {"error": "method"}
    return 200, {}, {"items": libs.get(player, [])}
