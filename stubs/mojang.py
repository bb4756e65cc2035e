# Stands in for the game's download hosts (version manifest v2, version JSONs, client jars,
# libraries, asset indexes and objects), the Fabric meta and Maven, the Forge Maven (installers),
# Maven Central, and the launcher's base-mod zips on launcher.example (/basemods/...).
# Built by start() from stubs/data/game/game.json and the stand-in game stubs/game/*.java.
import glob, hashlib, json, os, subprocess
import skins
from modrinth import archive as jar, mod_jar

HOSTS = ["piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net",
         "resources.download.minecraft.net", "meta.fabricmc.net", "maven.fabricmc.net",
         "maven.minecraftforge.net", "repo1.maven.org", "launcher.example"]
HERE = os.path.dirname(os.path.abspath(__file__))
GEN = os.path.join(HERE, ".generated", "game")
FILES = {}  # (host, path) -> bytes
REPO = {"": "libraries.minecraft.net", "forge": "maven.minecraftforge.net", "central": "repo1.maven.org"}
DATA = {}
FORGE_ONLY = ("1.8.9", "1.12.2")  # no Fabric for these; they get a Forge build


def sha1(b):
    return hashlib.sha1(b).hexdigest()


def put(host, path, data):
    FILES[(host, path)] = data
    return {"sha1": sha1(data), "url": "https://%s%s" % (host, path)}


def plain(name):
    return {"META-INF/MANIFEST.MF": "Manifest-Version: 1.0\nImplementation-Title: %s\n" % name}


def maven_path(name):
    g, a, v, *c = name.split(":")
    return "%s/%s/%s/%s-%s%s.jar" % (g.replace(".", "/"), a, v, a, v, "".join("-" + x for x in c))


def library(spec, classes):
    """A vanilla library entry from "g:a:v[:c]" with @os (allow only), !os (all but) or #natives."""
    name, _, os_ = spec.partition("@")
    name, _, not_os = name.partition("!")
    name, _, natives = name.partition("#")
    path = maven_path(name)
    lib = {"name": name, "downloads": {}}
    if not natives:
        lib["downloads"]["artifact"] = dict(put("libraries.minecraft.net", "/" + path, jar(classes.get(name, plain(name)))), path=path)
    if os_:
        lib["rules"] = [{"action": "allow", "os": {"name": os_}}]
    if not_os:
        lib["rules"] = [{"action": "allow"}, {"action": "disallow", "os": {"name": not_os}}]
    if natives:
        lib["natives"] = {"linux": "natives-linux", "windows": "natives-windows", "osx": "natives-osx"}
        lib["extract"] = {"exclude": ["META-INF/"]}
        lib["downloads"]["classifiers"] = {}
        for os_name, file in (("linux", "lib%s.so"), ("windows", "%s.dll"), ("osx", "lib%s.dylib")):
            p = maven_path(name + ":natives-" + os_name)
            body = jar(dict(plain(name), **{file % name.split(":")[1]: name}))
            lib["downloads"]["classifiers"]["natives-" + os_name] = dict(put("libraries.minecraft.net", "/" + p, body), path=p)
    return lib


def steve(x, y):
    """A plain 64x64 default skin: hair, face, cyan shirt, blue trousers, bare arms; overlays empty."""
    if y < 16:
        return (0, 0, 0, 0) if x >= 32 else (70, 45, 25, 255) if y < 10 and (y < 8 or x % 8 in (0, 7)) else (190, 140, 110, 255)
    if (y < 32 and x < 16) or (y >= 48 and 16 <= x < 32):
        return (50, 60, 160, 255)
    if (y < 32 and 40 <= x < 56) or (y >= 48 and 32 <= x < 48):
        return (190, 140, 110, 255) if y % 16 >= 8 else (0, 170, 170, 255)
    return (0, 170, 170, 255) if 16 <= y < 32 and 16 <= x < 40 else (0, 0, 0, 0)


def start():
    DATA.update(json.load(open(os.path.join(HERE, "data", "game", "game.json"))))
    classes_dir = os.path.join(GEN, "classes")
    subprocess.run(["javac", "--release", "8", "-encoding", "UTF-8", "-d", classes_dir] + glob.glob(os.path.join(HERE, "game", "*.java")), check=True)
    classes = {}
    for f in glob.glob(os.path.join(classes_dir, "**", "*.class"), recursive=True):
        classes[os.path.relpath(f, classes_dir).replace(os.sep, "/")] = open(f, "rb").read()
    part = lambda prefix: {k: v for k, v in classes.items() if k.startswith(prefix)}
    game, skin = part("net/minecraft/client/"), skins.png(64, 64, [[steve(x, y) for x in range(64)] for y in range(64)])
    special = {"net.minecraft:launchwrapper:1.12": part("net/minecraft/launchwrapper/"),
               "net.fabricmc:fabric-loader:" + DATA["fabric"]["loader"]: part("net/fabricmc/")}

    manifest = []
    for id_, v in DATA["versions"].items():
        objects = {}
        for name in DATA["objects"]:
            body = ("%s for assets %s" % (name, v["assets"])).encode()
            objects[name] = {"hash": sha1(body), "size": len(body)}
            put("resources.download.minecraft.net", "/%s/%s" % (sha1(body)[:2], sha1(body)), body)
        index = json.dumps({"objects": objects}).encode()
        client = jar(dict(game, **{"assets/minecraft/textures/entity/player/wide/steve.png": skin}))
        vj = {"id": id_, "type": "release", "mainClass": "net.minecraft.client.main.Main",
              "assetIndex": dict(put("piston-meta.mojang.com", "/v1/packages/%s/%s.json" % (sha1(index), v["assets"]), index), id=v["assets"]),
              "downloads": {"client": put("piston-data.mojang.com", "/v1/objects/%s/client.jar" % sha1(client), client)},
              "libraries": [library(s, special) for s in DATA["libs"][v["libs"]]]}
        game_args = "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} --assetsDir ${assets_root} --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token}"
        if v["libs"] == "old":
            vj["minecraftArguments"] = game_args + " --userProperties ${user_properties} --userType ${user_type}"
        else:
            feature = lambda f, value: {"rules": [{"action": "allow", "features": {f: True}}], "value": value}
            vj["arguments"] = {
                "game": (game_args + " --clientId ${clientid} --xuid ${auth_xuid} --userType ${user_type} --versionType ${version_type}").split()
                + [feature("is_demo_user", "--demo"), feature("has_custom_resolution", ["--width", "${resolution_width}", "--height", "${resolution_height}"])]
                + ([feature("is_quick_play_multiplayer", ["--quickPlayMultiplayer", "${quickPlayMultiplayer}"])] if v.get("quickPlay") else []),
                "jvm": [{"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["-XstartOnFirstThread"]},
                        {"rules": [{"action": "allow", "os": {"arch": "x86"}}], "value": "-Xss1M"},
                        "-Djava.library.path=${natives_directory}", "-Dminecraft.launcher.brand=${launcher_name}",
                        "-Dminecraft.launcher.version=${launcher_version}", "-cp", "${classpath}"]}
        body = json.dumps(vj, indent=1).encode()
        entry = put("piston-meta.mojang.com", "/v1/packages/%s/%s.json" % (sha1(body), id_), body)
        manifest.append({"id": id_, "url": entry["url"], "sha1": entry["sha1"]})
        if id_ in FORGE_ONLY:
            forge(id_, vj, special)
    put("piston-meta.mojang.com", "/mc/game/version_manifest_v2.json",
        json.dumps({"versions": manifest}).encode())

    fabric = DATA["fabric"]
    for name in fabric["libs"] + ["net.fabricmc:fabric-loader:" + fabric["loader"]] + ["net.fabricmc:intermediary:" + v for v in DATA["versions"]]:
        put("maven.fabricmc.net", "/" + maven_path(name), jar(special.get(name, plain(name))))

    index = {}
    for version, mods in DATA["basemods"].items():
        entries = {}
        for m in mods:
            mid, title, ver = m.split(":")
            entries["mods/%s-%s.jar" % (mid, ver)] = mod_jar(mid, title, ver)
        index[version] = put("launcher.example", "/basemods/%s.zip" % version, jar(entries))
    put("launcher.example", "/basemods/index.json", json.dumps(index).encode())


def forge(mc, vanilla, special):
    """The Forge installer: its version.json (launchwrapper, the universal jar inside the installer under maven/) and its libraries."""
    full = next(k for k in DATA["forge"] if k.startswith(mc + "-"))
    f = DATA["forge"][full]
    universal = "net.minecraftforge:forge:" + full
    inside = {"maven/" + maven_path(universal): jar(plain(universal))}
    libs = [{"name": universal} if f.get("named") else
            {"name": universal, "downloads": {"artifact": {"path": maven_path(universal), "url": "", "sha1": sha1(inside["maven/" + maven_path(universal)])}}}]
    for spec in f["libs"]:
        name, _, repo = spec.partition("@")
        path = maven_path(name)
        host = REPO[repo]
        info = put(host, ("/maven2/" if repo == "central" else "/") + path, jar(special.get(name, plain(name))))
        declared = "https://maven.minecraftforge.net/" if repo else None  # Central libraries are declared on the Forge Maven: the mirrors find them
        if f.get("named"):
            libs.append(dict({"name": name, "checksums": [info["sha1"]]}, **({"url": declared} if declared else {})))
        else:
            libs.append({"name": name, "downloads": {"artifact": {"path": path, "sha1": info["sha1"], "url": (declared or "https://libraries.minecraft.net/") + path}}})
    version = {"id": f["id"], "inheritsFrom": mc, "type": "release", "mainClass": "net.minecraft.launchwrapper.Launch",
               "minecraftArguments": vanilla["minecraftArguments"] + " --tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker --versionType Forge",
               "libraries": libs}
    inside["version.json"] = json.dumps(version, indent=1)
    put("maven.minecraftforge.net", "/net/minecraftforge/forge/%s/forge-%s-installer.jar" % (full, full), jar(inside))


def handle(req):
    if req.host == "meta.fabricmc.net" and req.path.startswith("/v2/versions/loader/"):
        return fabric_meta(req.path[len("/v2/versions/loader/"):].split("/"))
    path = req.path[:-5] if req.path.endswith(".sha1") else req.path
    data = FILES.get((req.host, path))
    if data is None:
        return None if req.host == "launcher.example" else (404, {}, "Not Found")
    if path != req.path:
        return 200, {}, sha1(data)
    return 200, {"Content-Type": "application/json" if path.endswith(".json") else "application/java-archive"}, data


def fabric_meta(parts):
    """/v2/versions/loader/<mc> (loader list) and /v2/versions/loader/<mc>/<loader>/profile/json (launch profile)."""
    mc, fabric = parts[0], DATA["fabric"]
    if mc not in DATA["versions"] or mc in FORGE_ONLY:
        return 400, {}, "no mappings for version " + mc
    if len(parts) == 1:
        return 200, {}, [{"loader": {"version": fabric["loader"], "stable": True}}]
    if len(parts) != 4 or parts[1] != fabric["loader"] or parts[2:] != ["profile", "json"]:
        return 404, {}, "Not Found"
    libs = []
    for name in fabric["libs"] + ["net.fabricmc:intermediary:" + mc, "net.fabricmc:fabric-loader:" + fabric["loader"]]:
        lib = {"name": name, "url": "https://maven.fabricmc.net/"}
        if "fabric-loader" not in name and "intermediary" not in name:  # as the real meta: no checksum for these two
            data = FILES[("maven.fabricmc.net", "/" + maven_path(name))]
            lib.update(sha1=sha1(data))
        libs.append(lib)
    return 200, {}, {"id": "fabric-loader-%s-%s" % (fabric["loader"], mc), "inheritsFrom": mc, "type": "release",
                     "mainClass": "net.fabricmc.loader.impl.launch.knot.KnotClient",
                     "arguments": {"game": [], "jvm": ["-DFabricMcEmu= net.minecraft.client.main.Main "]}, "libraries": libs}
