package app.core

import java.io.Serializable

/** A caught failure carried where a result value is expected (see ExceptionMapper.wrap). */
class Failure(@JvmField val exception: Throwable) : Serializable
