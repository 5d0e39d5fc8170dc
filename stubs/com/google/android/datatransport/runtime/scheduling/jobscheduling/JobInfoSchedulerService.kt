// Stand-in for the event-upload library's JobService (outside code, not served).
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

/** Runs no upload of its own: a started job is reported finished at once. */
class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean = false

    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        /** Read only so the class is initialised. */
        @JvmField val c = Any()
    }
}
