package dnz.launcher

/** The launcher's languages; the order is the order the language picker shows. */
enum class Lang { TR, EN, DE }
