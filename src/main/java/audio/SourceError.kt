package audio

/** An audio source failure as its callback hears of it. */
class SourceError(@JvmField val cause: Throwable?)
