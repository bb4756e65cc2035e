"""Stand-in for the Microsoft sign-in chain. login.microsoftonline.com: device code, token polling
(authorization_pending / authorization_declined / expired_token) and refresh, and the verification
page /link, a plain HTML form that approves a code for a player of stubs/data/players (or refuses
it); user.auth.xboxlive.com and xsts.auth.xboxlive.com (XErr 2148916233 for a player with
"xbox": false, 2148916238 for "child": true); api.minecraftservices.com: login_with_xbox (403 for a
client id not in stubs/data/accounts/apps.txt), entitlements (none for "owns": false) and the
profile. Tokens are signed with a secret kept in stubs/.generated, so saved sign-ins survive a
restart."""
import base64, hashlib, hmac, html, json, os, re, secrets, time
import skins

HERE = os.path.dirname(os.path.abspath(__file__))
GEN = os.path.join(HERE, ".generated")
HOSTS = ["login.microsoftonline.com", "user.auth.xboxlive.com", "xsts.auth.xboxlive.com", "api.minecraftservices.com"]
CODES = {}  # device code -> {"user": user code, "client", "expires", "state": pending|approved|refused, "player"}
MS = "/consumers/oauth2/v2.0/"


def secret():
    path = os.path.join(GEN, "auth.secret")
    if not os.path.exists(path):
        os.makedirs(GEN, exist_ok=True)
        open(path, "w").write(secrets.token_hex(16))
    return open(path).read().encode()


def sign(kind, player, client):
    body = base64.urlsafe_b64encode(json.dumps({"k": kind, "p": player, "c": client, "n": secrets.token_hex(4)}).encode()).decode()
    return body + "." + hmac.new(secret(), body.encode(), hashlib.sha256).hexdigest()


def check(token, kind):
    """The token's payload when it is ours and of this kind, else None."""
    body, _, mac = (token or "").partition(".")
    if not hmac.compare_digest(mac, hmac.new(secret(), body.encode(), hashlib.sha256).hexdigest()):
        return None
    data = json.loads(base64.urlsafe_b64decode(body))
    return data if data["k"] == kind and data["p"] in skins.PLAYERS else None


def bearer(req, kind="mc"):
    """The player of a token of this kind (game services by default) in the Authorization header."""
    data = check(req.headers.get("Authorization", "").removeprefix("Bearer "), kind)
    return data and data["p"]


def uhs(player):
    return str(int(hashlib.md5(player.encode()).hexdigest()[:12], 16))


def tokens(player, client):
    return 200, {}, {"access_token": sign("ms", player, client), "refresh_token": sign("rt", player, client),
                     "id_token": sign("id", player, client)}


def oauth_error(error, text):
    return 400, {}, {"error": error, "error_description": text}


def page(req, note=""):
    code = html.escape(req.query.get("code", ""))
    options = "".join("<option>%s</option>" % n for n in sorted(skins.PLAYERS))
    return 200, {"Content-Type": "text/html; charset=utf-8"}, (
        "<!doctype html><title>Sign in (stand-in)</title><h1>Enter code</h1><p>%s</p>"
        "<form method=post action=/link><p>Code <input name=code value='%s'></p><p>Player <select name=player>%s</select></p>"
        "<p><button name=action value=approve>Sign in</button> <button name=action value=refuse>Refuse</button></p></form>"
        % (html.escape(note), code, options))


def link(req):
    form = req.form()
    typed = re.sub(r"[^A-Z0-9]", "", form.get("code", "").upper())
    c = next((c for c in CODES.values() if c["user"] == typed and c["state"] == "pending" and c["expires"] > time.time()), None)
    if not c:
        return (400,) + page(req, "Unknown or expired code.")[1:]
    if form.get("action") == "refuse":
        c["state"] = "refused"
        return page(req, "Refused. You can close this page.")
    if form.get("player") not in skins.PLAYERS:
        return (400,) + page(req, "No such player.")[1:]
    c["state"], c["player"] = "approved", form["player"]
    return page(req, "Signed in as %s. You can go back to the launcher." % form["player"])


def token(req):
    form = req.form()
    if form.get("grant_type") == "refresh_token":
        data = check(form.get("refresh_token"), "rt")
        if not data or data["c"] != form.get("client_id"):
            return oauth_error("invalid_grant", "The refresh token is invalid or expired.")
        return tokens(data["p"], data["c"])
    c = CODES.get(form.get("device_code"))
    if not c or c["client"] != form.get("client_id"):
        return oauth_error("bad_verification_code", "Unknown device code.")
    if c["expires"] < time.time():
        return oauth_error("expired_token", "The device code has expired.")
    if c["state"] == "pending":
        return oauth_error("authorization_pending", "The user has not yet finished signing in.")
    del CODES[form["device_code"]]
    if c["state"] == "refused":
        return oauth_error("authorization_declined", "The user declined the sign-in.")
    return tokens(c["player"], c["client"])


def handle(req):
    if req.host == "login.microsoftonline.com":
        if req.path == "/link":
            return link(req) if req.method == "POST" else page(req)
        if req.path == MS + "devicecode" and req.method == "POST":
            client = req.form().get("client_id")
            if not client:
                return oauth_error("invalid_request", "client_id is missing.")
            device, user = secrets.token_urlsafe(24), "".join(secrets.choice("BCDFGHJKLMNPQRSTVWXZ23456789") for _ in range(8))
            CODES[device] = {"user": user, "client": client, "expires": time.time() + 900, "state": "pending"}
            uri = req.base() + "/link"
            return 200, {}, {"device_code": device, "user_code": user, "verification_uri": uri, "interval": 1}
        if req.path == MS + "token" and req.method == "POST":
            return token(req)
        return None
    body = req.json() if "json" in req.headers.get("Content-Type", "") else {}
    if req.host == "user.auth.xboxlive.com" and req.path == "/user/authenticate":
        data = check(body["Properties"]["RpsTicket"].removeprefix("d="), "ms")
        if not data:
            return 400, {}, b""
        return 200, {}, {"Token": sign("xbl", data["p"], data["c"])}
    if req.host == "xsts.auth.xboxlive.com" and req.path == "/xsts/authorize":
        data = check(body["Properties"]["UserTokens"][0], "xbl")
        if not data or body.get("RelyingParty") != "rp://api.minecraftservices.com/":
            return 400, {}, b""
        p = skins.PLAYERS[data["p"]]
        if p.get("xbox") is False or p.get("child"):
            err = 2148916238 if p.get("child") else 2148916233
            return 401, {}, {"XErr": err}
        return 200, {}, {"Token": sign("xsts", data["p"], data["c"]),
                         "DisplayClaims": {"xui": [{"uhs": uhs(data["p"])}]}}
    if req.path == "/authentication/login_with_xbox":
        m = re.fullmatch(r"XBL3\.0 x=(\d+);(.+)", body.get("identityToken", ""))
        data = m and check(m.group(2), "xsts")
        if not data or uhs(data["p"]) != m.group(1):
            return 401, {}, {"path": req.path, "errorMessage": "Invalid identity token"}
        apps = open(os.path.join(HERE, "data", "accounts", "apps.txt")).read().split()
        if data["c"] not in apps:
            return 403, {}, {"path": req.path, "errorMessage": "Invalid app registration, see https://aka.ms/AppRegInfo for more information"}
        return 200, {}, {"access_token": sign("mc", data["p"], data["c"])}
    if req.path in ("/entitlements/mcstore", "/minecraft/profile"):
        name = bearer(req)
        if not name:
            return 401, {}, {"path": req.path, "errorMessage": "Unauthorized"}
        owns = skins.PLAYERS[name].get("owns", True)
        if req.path == "/entitlements/mcstore":
            return 200, {}, {"items": [{"name": n} for n in ("product_minecraft", "game_minecraft")] if owns else []}
        if not owns:
            return 404, {}, {"path": req.path, "errorMessage": "Not Found"}
        return 200, {}, skins.profile(name)
    return None
