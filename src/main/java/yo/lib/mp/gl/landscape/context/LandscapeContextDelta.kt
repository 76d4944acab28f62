package yo.lib.mp.gl.landscape.context

/**
 * The change a landscape context dispatches once a frame, under the name the scene code uses.
 */
typealias LandscapeContextDelta = landscapecontext.FrameDelta
