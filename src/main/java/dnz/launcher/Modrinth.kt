package dnz.launcher

/** Modrinth API v2 client. (skeleton: filled by the Mods issue) */
object Modrinth {
    enum class Sort(val index: String) {
        Relevance("relevance"), Downloads("downloads"), Follows("follows"), Newest("newest"), Updated("updated"),
    }

    class SearchPage(val hits: List<Hit>, val total: Int)

    data class Hit(
        val id: String,
        val slug: String,
        val title: String,
        val author: String,
        val description: String,
        val downloads: Long,
        val follows: Long,
        val icon: String?,
        val categories: List<String>,
        val featured: Boolean = false,
        val modpack: Boolean = false,
    )

    data class Project(
        val id: String, val slug: String, val title: String, val description: String, val body: String,
        val icon: String?, val downloads: Long, val follows: Long, val updated: List<String>,
        val repo: String?, val source: String?, val issues: String?, val wiki: String?, val discord: String?,
        val gallery: List<GalleryImage>, val page: String, val author: String?, val modpack: Boolean,
    )

    data class ProjectBrief(val id: String, val slug: String, val title: String, val iconUrl: String?)

    data class GalleryImage(val url: String, val title: String?, val featured: Boolean)

    data class VersionFile(val url: String, val filename: String, val sha1: String?, val size: Long, val release: Boolean)

    data class Dependency(val projectId: String?, val versionId: String?, val dependencyType: String)

    data class Version(
        val id: String, val projectId: String, val name: String, val number: String, val type: String,
        val date: String, val downloads: Long, val files: List<VersionFile>, val dependencies: List<Dependency>,
    ) {
        val primaryFile: VersionFile? get() = files.firstOrNull { it.release } ?: files.firstOrNull()
    }

    fun search(query: String, mc: String, sort: Sort, category: String?, offset: Int, limit: Int): SearchPage = TODO()
    fun project(id: String): Project = TODO()
    fun versions(projectId: String, mc: String, packs: Boolean = false): List<Version> = TODO()
    fun projects(ids: Collection<String>): List<ProjectBrief> = TODO()
    fun versionsByHash(hashes: Collection<String>): Map<String, Version> = TODO()
    fun latestByHash(hashes: Collection<String>, mc: String): Map<String, Version> = TODO()
}
