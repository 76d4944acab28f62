/*
 * A script that strikes one hour for its host ChimeController. onStart either plays the named
 * melody and sets a wait of melodyDuration, or strikes the first note at once. It then listens to
 * the host's timeModel. Each tick subtracts the tick's delta from the melody wait, then from
 * noteTimer. A strike sounds every chimeInterval until hourCount strikes have played, and then the
 * script finishes. onStop detaches the listener.
 */
package clock.chime

import rs.lib.mp.event.ObjectEventListener
import script.Script

class ChimeMelody(private val host: ChimeController) : Script() {
    private var noteTimer: Float = 0f
    /**
     * Counts interval expiries. A strike sounds only while the count is at most hourCount.
     */
    private var chimeCount: Int = 0
    var melodyName: String? = null
    var melodyDuration = 0f
    /**
     * Remaining melody time. A non-zero value means the strikes have not begun.
     */
    private var timeLeft: Float = 0f
    var hourCount: Int = 1
    var chimeInterval = 3000f
        private set
    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onTick((e as Number).toLong())
        }

        fun onTick(currentTime: Long) {
            val delta = host.timeModel.delta
            // The melody plays first, the hour strikes follow once it is over
            if (timeLeft != 0f) {
                timeLeft -= delta
                if (timeLeft <= 0f) {
                    timeLeft = 0f
                    // The first strike after a melody comes one full interval after the melody
                    // ends.
                    noteTimer = chimeInterval
                }
                return
            }

            if (noteTimer != 0f) {
                noteTimer -= delta
                if (noteTimer <= 0f) {
                    // Example without a melody, hourCount 2: onStart strikes at count 1, a strike
                    // follows 3000 later at count 2, and at 6000 the count reaches 3, which
                    // exceeds 2, so the script finishes.
                    chimeCount++
                    noteTimer = chimeInterval
                    if (chimeCount > hourCount) {
                        noteTimer = 0f
                        finish()
                        return
                    }

                    host.playSoundEffect("chimes_1_hour")
                }
            }
        }
    }

    override fun onStop() {
        host.timeModel.onTick.remove(tickListener)
    }

    override fun onStart() {
        val melody = melodyName
        if (melody != null) {
            timeLeft = melodyDuration
            host.playSoundEffect(melody)
        } else {
            noteTimer = chimeInterval
            chimeCount++
            host.playSoundEffect("chimes_1_hour")
        }
        host.timeModel.onTick.add(tickListener)
    }

    companion object {
    }
}
