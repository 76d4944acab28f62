package view

import android.content.Context
import android.opengl.GLSurfaceView

/**
 * The GLSurfaceView the app's GL surfaces are built on.
 */
abstract class BaseGlSurfaceView(context: Context) : GLSurfaceView(context)
