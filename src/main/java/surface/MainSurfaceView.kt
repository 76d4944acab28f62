package surface

import app.host2.AndroidHostController
import rs.lib.mp.pixi.GlCapabilities
import yo.lib.gl.AppGlSurface

/**
 * The GL surface of the main screen's landscape window.
 */
class MainSurfaceView(val win: AndroidHostController) : AppGlSurface(win.context) {
    override fun doGlSurfaceCreated() {
        GlCapabilities.instance.detect()
    }
}
