/*
 * Keeps reminder state in a private SharedPreferences file: the JSON plan and a rolling log of
 * events. Plans are stored as strings and read back tolerantly, and removeEntriesOfKind rewrites
 * the stored plan through getPlan and savePlan.
 */
package app.reminders

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReminderStore(context: Context) {
    val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("aeria_reminders", Context.MODE_PRIVATE)

    fun savePlan(plan: JSONObject) {
        preferences.edit { putString("plan", plan.toString()) }
    }

    fun getPlan(): JSONObject? {
        // A stored plan that no longer parses is deleted and treated as absent.
        val raw = preferences.getString("plan", null) ?: return null
        return try {
            JSONObject(raw)
        } catch (e: JSONException) {
            preferences.edit { remove("plan") }
            null
        }
    }

    fun logEvent(type: String?, kind: String?, episode: String?, at: Long) {
        // A corrupt log starts again as empty instead of failing the call.
        val events = try {
            JSONArray(preferences.getString("events", "[]"))
        } catch (e: JSONException) {
            JSONArray()
        }
        events.put(JSONObject().put("type", type).put("kind", kind).put("episode", episode).put("at", at))
        // Only the 50 most recent events are kept.
        val trimmed = JSONArray()
        // With 51 events after the put, the loop starts at index 1 and keeps indexes 1 to 50.
        for (index in max(0, events.length() - 50) until events.length()) trimmed.put(events.get(index))
        preferences.edit { putString("events", trimmed.toString()) }
    }

    fun removeEntriesOfKind(kind: String?) {
        val plan = getPlan() ?: return
        val entries = plan.optJSONArray("entries")
        // Items in entries that are not objects are dropped when the plan is rewritten.
        val original = if (entries == null) {
            emptyList<JSONObject>()
        } else {
            (0 until entries.length()).mapNotNull { entries.optJSONObject(it) }
        }
        val kept = JSONArray()
        // optString reads a missing kind as an empty string, so a null kind removes nothing.
        original.filter { it.optString("kind") != kind }.forEach(kept::put)
        plan.put("entries", kept)
        savePlan(plan)
    }
}
