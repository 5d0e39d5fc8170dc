package installations

import java.io.File
import java.io.IOException
import java.util.UUID
import tasks.Task

/** This installation's id (FID), cached in a file by [persistence]. */
class Installations(@JvmField val persistence: Persistence) {

    class Persistence(private val file: File) {
        fun dataFile(): File = file
    }

    /** The cached FID; with no cache a new one is made and cached. */
    fun getId(): Task =
        try {
            val file = persistence.dataFile()
            val cached = if (file.exists()) file.readText().trim() else ""
            val id = cached.ifEmpty {
                UUID.randomUUID().toString().also {
                    file.parentFile?.mkdirs()
                    file.writeText(it)
                }
            }
            Task(id, null)
        } catch (e: IOException) {
            Task(null, e)
        }
}
