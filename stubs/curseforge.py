"""Stands in for the CurseForge API behind the launcher's proxy (cf-proxy.example/cf/v1: /mods/search,
/mods/featured, /mods/{id}, /mods/{id}/description, /mods/{id}/files) and its CDN (edge.forgecdn.net),
over the "curseforge" part of stubs/data/mods/catalog.json. A search whose text holds the word
"403" is refused with HTTP 403, as the real proxy does when searching is not allowed, so the
launcher falls back to the featured lists. A file marked "blocked" has no downloadUrl (its author
allows downloads only on the website)."""
import hashlib, re
import modrinth

HOSTS = ["cf-proxy.example", "edge.forgecdn.net"]
MODS, FILES = {}, {}


def start():
    for m in modrinth.CAT["curseforge"]:
        MODS[m["id"]] = m
        FILES["/cf/%d/logo.png" % m["id"]] = modrinth.png(m["name"])
        for i in range(m.get("shots", 0)):
            FILES["/cf/%d/shot%d.png" % (m["id"], i)] = modrinth.png(m["name"] + str(i), 320, 180)
        for f in m["files"]:
            path = "/files/%d/%03d/%s" % (f["id"] // 1000, f["id"] % 1000, f["fn"])
            data = modrinth.pack_zip(m["name"]) if m["class"] == 12 else \
                modrinth.mod_jar(re.sub("[^a-z]", "", m["name"].lower()), m["name"], f["fn"][:-4].split("-")[-1])
            FILES[path] = data
            f["url"], f["sha1"], f["size"] = "https://edge.forgecdn.net" + path, hashlib.sha1(data).hexdigest(), len(data)


def file_json(m, f):
    return {"id": f["id"], "modId": m["id"], "displayName": f["name"], "fileName": f["fn"], "releaseType": f["rt"], "hashes": [{"value": f["sha1"], "algo": 1}],
            "fileDate": f["d"] + "T10:00:00Z", "fileLength": f["size"], "downloadCount": m["dl"] // 3,
            "downloadUrl": None if f.get("blocked") else f["url"],
            "dependencies": [{"modId": d, "relationType": 3} for d in f.get("deps", [])]}


def mod_json(m):
    logo = "https://cf-proxy.example/cf/%d/logo.png" % m["id"]
    return {"id": m["id"], "name": m["name"], "slug": m["name"].lower().replace(" ", "-"),
            "links": {"websiteUrl": "https://www.curseforge.com/minecraft/mc-mods/" + m["name"].lower().replace(" ", "-"),
                      "wikiUrl": None, "issuesUrl": None, "sourceUrl": None},
            "summary": m["summary"], "downloadCount": m["dl"], "thumbsUpCount": m["thumbs"],
            "isFeatured": m.get("featured", False), "classId": m["class"], "authors": [{"name": m["author"]}],
            "logo": {"thumbnailUrl": logo, "url": logo},
            "screenshots": [{"title": "%s %d" % (m["name"], i + 1), "url": "https://cf-proxy.example/cf/%d/shot%d.png" % (m["id"], i)}
                            for i in range(m.get("shots", 0))],
            "latestFilesIndexes": [{"gameVersion": mc, "modLoader": None if m["class"] == 12 else 4} for f in m["files"] for mc in f["mc"]],
            "dateModified": max(f["d"] for f in m["files"]) + "T10:00:00Z"}


def files_for(m, q):
    mc, loader = q.get("gameVersion"), q.get("modLoaderType")
    return [file_json(m, f) for f in m["files"]
            if (not mc or mc in f["mc"]) and (not loader or (loader == "4" and m["class"] != 12))][:int(q.get("pageSize", 50))]


def handle(req):
    if req.host == "edge.forgecdn.net" or req.path.endswith(".png"):
        data = FILES.get(req.path)
        return data and (200, {"Content-Type": "image/png" if req.path.endswith(".png") else "application/java-archive"}, data)
    parts = req.path.strip("/").split("/")
    if parts[:3] != ["cf", "v1", "mods"]:
        return None
    q = req.query
    if parts[3:] == ["search"]:
        text = q.get("searchFilter", "").lower()
        if "403" in text.split():
            return 403, {}, {"error": "search is not allowed"}
        found = [m for m in MODS.values() if str(m["class"]) == q.get("classId", "6")
                 and (m["class"] == 12 or files_for(m, q)) and all(w in (m["name"] + " " + m["summary"]).lower() for w in text.split())]
        found.sort(key=lambda m: m["thumbs" if q.get("sortField") == "12" else "dl"], reverse=True)
        i, n = int(q.get("index", 0)), int(q.get("pageSize", 20))
        return 200, {}, {"data": [mod_json(m) for m in found[i:i + n]], "pagination": {"totalCount": len(found)}}
    if parts[3:] == ["featured"] and req.method == "POST":
        ms = [mod_json(m) for m in MODS.values()]
        return 200, {}, {"data": {"featured": [m for m in ms if m["isFeatured"]],
                                  "popular": sorted(ms, key=lambda m: -m["downloadCount"])[:4],
                                  "recentlyUpdated": sorted(ms, key=lambda m: m["dateModified"], reverse=True)[:4]}}
    m = MODS.get(int(parts[3])) if len(parts) > 3 and parts[3].isdigit() else None
    if not m:
        return 404, {}, {"error": "not found"}
    if parts[4:] == []:
        return 200, {}, {"data": mod_json(m)}
    if parts[4:] == ["description"]:
        return 200, {}, {"data": m["desc"]}
    if parts[4:] == ["files"]:
        return 200, {}, {"data": files_for(m, q)}
    return None
