package shared

import installations.Installations
import tasks.Task

/** Asks [installations] for the installation id. */
class FidRequester(@JvmField val installations: Installations) {
    fun requestFid(): Task = installations.getId()
}
