package dnz.launcher

/** Files of profiles. (skeleton: filled by the Profiles issue) */
object Profiles {
    fun trashFiles(p: Profile): Boolean = TODO()
    fun copyFiles(p: Profile, copy: Profile): Unit = TODO()
    fun pickPicture(folder: String): String? = TODO()
    fun freeFolder(name: String, taken: Collection<String>): String = TODO()
}
