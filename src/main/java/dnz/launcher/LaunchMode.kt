package dnz.launcher

/** Official: play through the official Minecraft Launcher. Direct: the launcher starts the game itself. */
enum class LaunchMode { Official, Direct }
