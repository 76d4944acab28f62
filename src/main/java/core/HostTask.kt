package core

/**
 * A piece of work handed to a thread or the host to run once.
 */
fun interface HostTask : Runnable {
    override fun run()
}
