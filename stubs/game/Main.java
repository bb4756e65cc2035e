/*
 * Logs fixed startup lines, masks the access token, and contacts the requested server only with a
 * status ping. It then shows the arguments in a window when a display exists and sleeps until that
 * window closes or the process is killed.
 */
package net.minecraft.client.main;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.*;
import java.net.Socket;
import java.util.*;
import java.util.regex.*;
import java.util.zip.ZipFile;

/**
 * Stand-in for the game's client (served as every client jar by stubs/mojang.py): logs as the game
 * does, shows the arguments it got, pings the server it is told to join (or that the launcher left in
 * --gameDir/dnz-join.txt), runs until closed.
 */
public class Main {
    static void log(String thread, String level, String msg) {
        System.out.printf("[%tT] [%s/%s]: %s%n", new Date(), thread, level, msg);
    }

    static String arg(List<String> a, String key) {
        int i = a.indexOf(key);
        return i >= 0 && i + 1 < a.size() ? a.get(i + 1) : null;
    }

    /** What a loader prints: its name and the mods (fabric.mod.json id and version) in gameDir/mods. */
    public static void loader(String name, String[] args) {
        log("main", "INFO", "Loading Minecraft with " + name);
        File[] jars = new File(arg(Arrays.asList(args), "--gameDir"), "mods").listFiles((d, n) -> n.endsWith(".jar"));
        StringBuilder s = new StringBuilder();
        for (File f : jars == null ? new File[0] : jars) {
            try (ZipFile z = new ZipFile(f)) {
                String json = new Scanner(z.getInputStream(z.getEntry("fabric.mod.json")), "UTF-8").useDelimiter("\\A").next();
                s.append("\n\t- ").append(field(json, "id")).append(' ').append(field(json, "version"));
            } catch (Exception e) { s.append("\n\t- ").append(f.getName()); }
        }
        log("main", "INFO", "Loading " + (jars == null ? 0 : jars.length) + " mods:" + s);
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "?";
    }

    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        int t = a.indexOf("--accessToken");
        if (t >= 0 && t + 1 < a.size()) a.set(t + 1, "❄❄❄");
        String name = arg(a, "--username");
        log("main", "INFO", "Setting user: " + name);
        log("main", "INFO", "Arguments: " + String.join(" ", a));
        log("main", "INFO", "Java " + System.getProperty("java.version") + ", max memory " + Runtime.getRuntime().maxMemory() / 1048576 + " MB");
        log("Render thread", "INFO", "Backend library: LWJGL (stand-in)");
        // These warning and error lines are fixed text printed on every run, not the result of any
        // sound or texture lookup.
        log("Render thread", "WARN", "Missing sound for event: minecraft:item.goat_horn.play");
        log("Render thread", "ERROR", "Failed to load texture: minecraft:textures/misc/unknown_pack.png");
        String join = arg(a, "--quickPlayMultiplayer");
        if (join == null && arg(a, "--server") != null) join = arg(a, "--server") + ":" + Optional.ofNullable(arg(a, "--port")).orElse("25565");
        // As the DNZ Client does at the main menu: a join the launcher left in the game folder, used once.
        File request = new File(Optional.ofNullable(arg(a, "--gameDir")).orElse("."), "dnz-join.txt");
        if (join == null && request.isFile()) {
            join = new String(java.nio.file.Files.readAllBytes(request.toPath()), "UTF-8").trim();
            request.delete();
            log("Render thread", "INFO", "DNZ Client: joining " + join + " from the main menu");
        }
        // Unlike the real client, which logs in and plays on the server, this stub only sends a
        // status ping and prints the reply.
        if (join != null) ping(join);
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            Frame f = new Frame("Minecraft " + arg(a, "--version") + " - " + name);
            f.add(new TextArea(String.join("\n", a)));
            f.setSize(480, 300);
            f.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent e) { log("Render thread", "INFO", "Stopping!"); System.exit(0); }
            });
            f.setVisible(true);
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Server-list ping: handshake (next state 1) and status request, then the status JSON. */
    static void ping(String address) {
        int c = address.lastIndexOf(':');
        String host = c > 0 ? address.substring(0, c) : address;
        int port = c > 0 ? Integer.parseInt(address.substring(c + 1)) : 25565;
        log("Render thread", "INFO", "Connecting to " + host + ", " + port);
        try (Socket s = new Socket(host, port)) {
            s.setSoTimeout(5000);
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            byte[] h = host.getBytes("UTF-8");
            p.write(0); varint(p, 763); varint(p, h.length); p.write(h); p.write(port >> 8); p.write(port); varint(p, 1);
            OutputStream o = s.getOutputStream();
            varint(o, p.size()); p.writeTo(o);
            o.write(new byte[]{1, 0});
            DataInputStream in = new DataInputStream(s.getInputStream());
            readVarint(in); readVarint(in);
            byte[] json = new byte[readVarint(in)];
            in.readFully(json);
            log("Render thread", "INFO", "Server status: " + new String(json, "UTF-8"));
        } catch (IOException e) {
            log("Render thread", "ERROR", "Couldn't connect to server: " + e);
        }
    }

    static void varint(OutputStream o, int v) throws IOException {
        while ((v & ~0x7F) != 0) { o.write((v & 0x7F) | 0x80); v >>>= 7; }
        o.write(v);
    }

    static int readVarint(DataInputStream in) throws IOException {
        int v = 0, i = 0, b;
        do { b = in.readByte(); v |= (b & 0x7F) << (7 * i++); } while ((b & 0x80) != 0);
        return v;
    }
}
