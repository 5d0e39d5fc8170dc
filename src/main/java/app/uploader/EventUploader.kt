package app.uploader

import app.transport.TransportEvent

/** A registered backend; it decorates each event before the event is stored. */
fun interface EventUploader {
    fun decorate(event: TransportEvent): TransportEvent
}
