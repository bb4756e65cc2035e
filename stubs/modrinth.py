"""Stands in for the Modrinth API v2 (api.modrinth.com: search, projects, versions, version files
by hash) and its CDN (cdn.modrinth.com: mod jars, resource pack zips, .mrpack modpacks, icons and
gallery pictures), over the catalogue in stubs/data/mods/catalog.json. start() builds every file
in memory; the hashes the API reports are computed from those files."""
import hashlib, io, json, os, zipfile
import skins

HERE = os.path.dirname(os.path.abspath(__file__))
CAT = json.load(open(os.path.join(HERE, "data", "mods", "catalog.json")))
HOSTS = ["api.modrinth.com", "cdn.modrinth.com"]
CDN = "https://cdn.modrinth.com"
PROJECTS, VERSIONS, FILES, BY_SHA = {}, {}, {}, {}  # by id / by id / cdn path -> bytes / sha1 -> version id


def png(seed, w=64, h=64):
    """A plain PNG in a colour taken from seed, with a lighter band."""
    c = tuple(hashlib.md5(seed.encode()).digest()[:3]) + (255,)
    light = tuple(min(255, v + 90) for v in c[:3]) + (255,)
    return skins.png(w, h, [[c if y < h * 2 // 3 else light] * w for y in range(h)])


def archive(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for name, data in entries.items():
            z.writestr(zipfile.ZipInfo(name, (2026, 1, 1, 0, 0, 0)), data)
    return buf.getvalue()


def mod_jar(mod_id, name, version):
    return archive({"fabric.mod.json": json.dumps({"schemaVersion": 1, "id": mod_id, "name": name, "version": version})})


def pack_zip(name):
    return archive({"pack.mcmeta": json.dumps({"pack": {"pack_format": 46, "description": name}}), "pack.png": png(name)})


def put(path, data):
    FILES[path] = data


def file_info(path):
    data = FILES[path]
    return {"hashes": {"sha1": hashlib.sha1(data).hexdigest()}, "url": CDN + path,
            "filename": path.rsplit("/", 1)[1], "primary": True, "size": len(data)}


def start():
    for p in sorted(CAT["modrinth"], key=lambda p: p["type"] == "modpack"):  # modpacks list the others' files
        PROJECTS[p["id"]] = p
        put("/data/%s/icon.png" % p["id"], png(p["id"]))
        for i in range(p.get("gallery", 0)):
            put("/data/%s/images/%d.png" % (p["id"], i), png(p["id"] + str(i), 320, 180))
        for v in p["v"]:
            v["p"] = p
            ext = {"mod": "jar", "resourcepack": "zip", "modpack": "mrpack"}[p["type"]]
            path = "/data/%s/versions/%s/%s-%s.%s" % (p["id"], v["id"], p["slug"], v["n"], ext)
            if ext == "jar":
                data = mod_jar(p["slug"], p["title"], v["n"])
            elif ext == "zip":
                data = pack_zip(p["title"])
            else:
                files = []
                for f in v["files"]:
                    info = VERSIONS[f["v"]]["info"]
                    url = info["url"].replace("cdn.modrinth.com", f.get("host", "cdn.modrinth.com"))
                    files.append({"path": f.get("path", "mods/" + info["filename"]), "hashes": info["hashes"],
                                  "env": {"client": f.get("client", "required"), "server": "required"},
                                  "downloads": [url], "fileSize": info["size"]})
                index = {"formatVersion": 1, "game": "minecraft", "versionId": v["n"], "name": p["title"], "files": files,
                         "dependencies": {"minecraft": v["mc"][0], "fabric-loader": "0.17.2"}}
                entries = {"modrinth.index.json": json.dumps(index, indent=1)}
                entries.update({"overrides/" + k: t for k, t in v.get("overrides", {}).items()})
                data = archive(entries)
            put(path, data)
            v["info"] = file_info(path)
            VERSIONS[v["id"]] = v
            BY_SHA[v["info"]["hashes"]["sha1"]] = v["id"]


def loaders(p, v=None):
    if v is not None and "l" in v:
        return v["l"]
    if v is None:
        return sorted({l for x in p["v"] for l in loaders(p, x)})
    return {"mod": ["fabric"], "resourcepack": ["minecraft"], "modpack": ["fabric"]}[p["type"]]


def version_json(v):
    p = v["p"]
    return {"id": v["id"], "project_id": p["id"], "name": "%s %s" % (p["title"], v["n"]), "version_number": v["n"],
            "dependencies": [{"version_id": None, "project_id": d, "dependency_type": "required"}
                             for d in v.get("deps", [])],
            "game_versions": v["mc"], "version_type": v["t"], "loaders": loaders(p, v),
            "date_published": v["d"] + "T12:00:00Z", "downloads": p["dl"] // len(p["v"]), "files": [v["info"]]}


def dates(p):
    return sorted(v["d"] for v in p["v"])


def project_json(p):
    return {"id": p["id"], "slug": p["slug"], "project_type": p["type"], "title": p["title"],
            "description": p["desc"], "body": p.get("body", p["desc"]), "downloads": p["dl"], "followers": p["fl"],
            "categories": p["cat"], "game_versions": sorted({m for v in p["v"] for m in v["mc"]}), "icon_url": "%s/data/%s/icon.png" % (CDN, p["id"]),
            "issues_url": "https://issues.example/%s" % p["slug"], "source_url": "https://source.example/%s" % p["slug"],
            "wiki_url": None, "discord_url": None,
            "gallery": [{"url": "%s/data/%s/images/%d.png" % (CDN, p["id"], i), "featured": i == 0,
                         "title": "%s %d" % (p["title"], i + 1)}
                        for i in range(p.get("gallery", 0))]}


def hit_json(p):
    return {"project_id": p["id"], "project_type": p["type"], "slug": p["slug"], "author": p["author"],
            "title": p["title"], "description": p["desc"], "categories": p["cat"] + loaders(p),
            "display_categories": p["cat"], "versions": sorted({m for v in p["v"] for m in v["mc"]}), "downloads": p["dl"],
            "follows": p["fl"], "icon_url": "%s/data/%s/icon.png" % (CDN, p["id"]),
            "date_created": dates(p)[0] + "T12:00:00Z", "date_modified": dates(p)[-1] + "T12:00:00Z"}


def search(q):
    facets = json.loads(q.get("facets") or "[]")
    words = q.get("query", "").lower().split()
    found = []
    for p in PROJECTS.values():
        h = hit_json(p)
        have = {"project_type": [p["type"]], "categories": h["categories"], "versions": h["versions"]}
        if not all(any(f.split(":", 1)[1] in have.get(f.split(":", 1)[0], []) for f in group) for group in facets):
            continue
        text = " ".join([p["title"], p["desc"], p["slug"], p["author"]]).lower()
        if all(w in text for w in words):
            found.append((sum(w in p["title"].lower() for w in words), h))
    key = {"downloads": lambda x: x[1]["downloads"], "follows": lambda x: x[1]["follows"],
           "newest": lambda x: x[1]["date_created"], "updated": lambda x: x[1]["date_modified"]}
    found.sort(key=key.get(q.get("index"), lambda x: (x[0], x[1]["downloads"])), reverse=True)
    off, lim = int(q.get("offset", 0)), min(100, int(q.get("limit", 10)))
    return {"hits": [h for _, h in found[off:off + lim]], "total_hits": len(found)}


def project(ref):
    return PROJECTS.get(ref) or next((p for p in PROJECTS.values() if p["slug"] == ref), None)


def fitting(p, q):
    ls, mcs = json.loads(q.get("loaders") or "null"), json.loads(q.get("game_versions") or "null")
    vs = [v for v in p["v"] if (ls is None or set(ls) & set(loaders(p, v))) and (mcs is None or set(mcs) & set(v["mc"]))]
    return [version_json(v) for v in sorted(vs, key=lambda v: v["d"], reverse=True)]


def handle(req):
    if req.host == "cdn.modrinth.com":
        data = FILES.get(req.path)
        return data and (200, {"Content-Type": "image/png" if req.path.endswith(".png") else "application/zip"}, data)
    parts = req.path.strip("/").split("/")
    if parts[:1] != ["v2"]:
        return None
    if parts[1:] == ["search"]:
        return 200, {}, search(req.query)
    if parts[1:] == ["projects"]:
        return 200, {}, [project_json(p) for p in map(project, json.loads(req.query.get("ids", "[]"))) if p]
    if len(parts) >= 3 and parts[1] == "project":
        p = project(parts[2])
        if not p:
            return 404, {}, {"error": "not_found", "description": "the requested project was not found"}
        return 200, {}, project_json(p) if len(parts) == 3 else fitting(p, req.query)
    if parts[1:2] == ["version_files"] and req.method == "POST":
        body = req.json()
        known = [h for h in body["hashes"] if h in BY_SHA]
        if parts[2:] == ["update"]:
            out = {h: (fitting(VERSIONS[BY_SHA[h]]["p"], {k: json.dumps(body[k]) for k in ("loaders", "game_versions") if k in body}) or [None])[0]
                   for h in known}
            return 200, {}, {h: v for h, v in out.items() if v}
        return 200, {}, {h: version_json(VERSIONS[BY_SHA[h]]) for h in known}
    return None
