package net.minecraft.launchwrapper;

import java.util.*;

/** Stand-in for LaunchWrapper (Forge 1.8.9 / 1.12.2): takes the tweak class, lists the mods, starts the game. */
public class Launch {
    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        int i = a.indexOf("--tweakClass");
        if (i >= 0) { System.out.println("[main/INFO] [LaunchWrapper]: Loading tweak class name " + a.get(i + 1)); a.subList(i, i + 2).clear(); }
        net.minecraft.client.main.Main.loader("Forge Mod Loader", args);
        net.minecraft.client.main.Main.main(a.toArray(new String[0]));
    }
}
