package net.fabricmc.loader.impl.launch.knot;

/** Stand-in for the Fabric loader's client entry point: lists the mods, then starts the game. */
public class KnotClient {
    public static void main(String[] args) throws Exception {
        net.minecraft.client.main.Main.loader("Fabric Loader", args);
        net.minecraft.client.main.Main.main(args);
    }
}
