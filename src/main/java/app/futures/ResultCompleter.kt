package app.futures

import java.util.concurrent.CompletableFuture

/** Completed with an image processor's result, or its failure. */
class ResultCompleter : CompletableFuture<Any?>()
