package scheduling

/** Work queued with a delay; running it runs [action]. */
class DelayedRunnable(@JvmField val action: Runnable) : Runnable {
    override fun run() {
        action.run()
    }
}
