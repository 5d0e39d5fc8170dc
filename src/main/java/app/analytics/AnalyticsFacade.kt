package app.analytics

/** The app's analytics entry point; [companion] is its shared instance. */
class AnalyticsFacade private constructor() {
    companion object {
        @JvmField val companion = AnalyticsFacade()
    }
}
