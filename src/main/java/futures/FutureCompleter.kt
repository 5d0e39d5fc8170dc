package futures

import java.util.concurrent.CompletableFuture

/** The future a camera job completes: with Unit when the job ends, or with its failure. */
class FutureCompleter : CompletableFuture<Any?>()
