package support

import com.google.gson.reflect.TypeToken
import com.posthog.internal.PostHogFlagsRequest

/** The JSON type of an event batch. */
class EventJsonAdapter : TypeToken<List<Any?>>()

/** The JSON type of a flags request. */
class FlagsJsonAdapter : TypeToken<PostHogFlagsRequest>()
