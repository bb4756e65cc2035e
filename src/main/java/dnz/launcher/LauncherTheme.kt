package dnz.launcher

/** The built-in looks: colourful or black-and-white. */
enum class LauncherTheme { Colorful, Mono }
