package landscapes

import landscape3.Landscape

/**
 * The empty landscape a nest shows until a real one has loaded.
 */
class DefaultLandscape : Landscape() {
    override fun doInit() {
    }
}
