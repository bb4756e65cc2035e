#!/usr/bin/env python3
"""Stand-in for a Minecraft game server (standalone, not a stub module of server.py).

Answers the server-list ping on 127.0.0.1: handshake, status request -> JSON with the MOTD given by
--motd (its § colour codes sent as chat JSON components with colour names), players --online/--max,
version and a generated 64x64 PNG favicon; then ping -> pong. Usage:
    python3 stubs/gameserver.py --port 25565 --motd '§aDNZ §eTest' --online 3 --max 20
"""
import argparse, base64, json, socketserver, struct
import skins

COLORS = ["black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
          "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"]


def chat(motd):
    extra, color = [], None
    for i, part in enumerate(motd.split("§")):
        if i and part:
            code = "0123456789abcdef".find(part[0].lower())
            color = COLORS[code] if code >= 0 else (None if part[0].lower() == "r" else color)
            part = part[1:]
        if part:
            extra.append({"text": part, "color": color} if color else {"text": part})
    return {"text": "", "extra": extra}


def favicon():
    px = [[(255, 138, 61, 255) if (x // 8 + y // 8) % 2 else (21, 27, 37, 255) for x in range(64)] for y in range(64)]
    return "data:image/png;base64," + base64.b64encode(skins.png(64, 64, px)).decode()


def varint(n):
    n &= 0xFFFFFFFF
    out = b""
    while True:
        if n < 0x80:
            return out + bytes((n,))
        out += bytes((n & 0x7F | 0x80,))
        n >>= 7


class Handler(socketserver.StreamRequestHandler):
    def rvarint(self):
        n = 0
        for i in range(5):
            b = self.rfile.read(1)[0]
            n |= (b & 0x7F) << (7 * i)
            if not b & 0x80:
                return n - (1 << 32) if n >= 1 << 31 else n
        raise ValueError("VarInt too long")

    def send(self, pid, payload):
        body = varint(pid) + payload
        self.wfile.write(varint(len(body)) + body)

    def handle(self):
        self.rvarint(); self.rvarint()  # handshake: length, id
        proto = self.rvarint()
        host = self.rfile.read(self.rvarint()).decode()
        port, = struct.unpack(">H", self.rfile.read(2))
        state = self.rvarint()
        print("connection from %s: protocol %d, %s:%d, next state %d" % (self.client_address[0], proto, host, port, state), flush=True)
        self.rvarint(); self.rvarint()  # status request
        status = {"version": {"name": A.version, "protocol": proto if proto > 0 else 774},
                  "players": {"max": A.max, "online": A.online},
                  "description": chat(A.motd), "favicon": FAVICON}
        b = json.dumps(status).encode()
        self.send(0, varint(len(b)) + b)
        self.rvarint(); self.rvarint()
        self.send(1, self.rfile.read(8))  # pong with the client's payload


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=25565)
    p.add_argument("--motd", default="§aDNZ §eTest")
    p.add_argument("--online", type=int, default=3)
    p.add_argument("--max", type=int, default=20)
    p.add_argument("--version", default="1.21.11")
    A = p.parse_args()
    FAVICON = favicon()
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    with socketserver.ThreadingTCPServer(("127.0.0.1", A.port), Handler) as srv:
        print("stand-in game server on 127.0.0.1:%d" % A.port, flush=True)
        srv.serve_forever()
