package dnz.launcher

import java.awt.image.BufferedImage

/** The official launcher's accounts and players' skins. (skeleton: filled by the Accounts issue) */
object Accounts {
    class Official(val accounts: List<McAccount>, val activeLocalId: String?)

    fun readOfficial(): Official = Official(emptyList(), null)
    fun switchOfficial(target: McAccount): Boolean = TODO()
    fun skin(uuid: String): Pair<BufferedImage, Boolean>? = TODO()
}
