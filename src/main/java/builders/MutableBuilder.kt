package builders

/** A named builder whose settings map is made on first use. */
class MutableBuilder {
    @JvmField
    var name: String? = null

    @JvmField
    var settings: HashMap<Any?, Any?>? = null
}
