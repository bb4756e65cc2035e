/*
 * Downloads each job concurrently on the IO dispatcher, at most 24 at once through a shared
 * semaphore, trying fallback hosts under the same relative path until one download succeeds. A
 * shared atomic counter drives progress reports.
 */
package dnz.launcher

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Parallel download with mirrors: if the original URL fails, the same path is tried on
 * Maven Central, libraries.minecraft.net and the Forge Maven repository.
 */
internal suspend fun CoroutineScope.parallelDownloadWithMirrorsJobs(
    jobs: List<Triple<String, File, String>>,
    progress: (String, Float) -> Unit,
    label: String, from: Float, to: Float,
): List<Unit> {
    val done = AtomicInteger(); val lim = Semaphore(24)
    return jobs.map { (u, f, sha) ->
        async(Dispatchers.IO) {
            lim.acquire(); try {
                val rel = u.substringAfter("/maven2/", "").ifEmpty {
                    GameLauncher.libraries.toPath().relativize(f.toPath()).toString().replace('\\', '/')
                }
                // distinct() drops a duplicate when the original URL already matches a mirror.
                val candidates = listOf(
                    u,
                    "https://repo1.maven.org/maven2/$rel",
                    "https://libraries.minecraft.net/$rel",
                    "https://maven.minecraftforge.net/$rel",
                ).distinct()
                var last: Exception? = null
                // Success clears last, so only an all-failed run rethrows the final exception,
                // which skips the counter.
                for (c in candidates) try { Net.download(c, f, sha); last = null; break } catch (e: Exception) { last = e }
                last?.let { throw it }
            } finally { lim.release() }
            val i = done.incrementAndGet()
            if (i % 25 == 0 || i == jobs.size)
                // With 50 of 100 done, from 0.2 and to 0.6, this reports 0.4.
                progress("$label ($i/${jobs.size})", from + (to - from) * i / jobs.size)
        }
    }.awaitAll()
}
