package app.registry

/**
 * The shared resource (a splash or a preload) that the next activity to become ready releases.
 */
object ResourceRegistry {
    private var resource: Resource? = null

    fun current(): Resource? = resource

    fun register(resource: Resource) {
        this.resource = resource
    }

    interface Resource {
        fun release()
    }
}
