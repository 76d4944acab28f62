package app.time

/**
 * From [hour] (local, fractional) on, the state is [state].
 */
class FireEvent(@JvmField val hour: Float, @JvmField val state: String)
