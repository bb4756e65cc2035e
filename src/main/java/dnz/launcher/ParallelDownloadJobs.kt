package dnz.launcher

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Parallel download: each job runs as an async task on the IO dispatcher, at most 24 at once,
 * and all are awaited at the end. Progress is reported every 25 files and at the very end.
 */
internal suspend fun CoroutineScope.parallelDownloadJobs(
    jobs: List<Triple<String, File, String>>,
    progress: (String, Float) -> Unit,
    label: String, from: Float, to: Float,
): List<Unit> {
    // Permits cap concurrent downloads at 24; the counter is atomic because jobs finish
    // concurrently.
    val done = AtomicInteger(); val lim = Semaphore(24)
    return jobs.map { (u, f, sha) ->
        async(Dispatchers.IO) {
            lim.acquire(); try { Net.download(u, f, sha) } finally { lim.release() }
            val i = done.incrementAndGet()
            // Completion order is arbitrary, so i counts finished files, not list positions. For
            // example, file 50 of 200 over 0.2–0.6 reports 0.3. An empty list reports nothing.
            if (i % 25 == 0 || i == jobs.size)
                progress("$label ($i/${jobs.size})", from + (to - from) * i / jobs.size)
        }
    }.awaitAll()
}
