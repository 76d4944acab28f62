/*
 * Holds the outline bounding where a flock may wander. It must be assigned before use.
 */
package yo.lib.gl.effect.sheep

import shape.AreaOutline

class SheepArea {
  lateinit var outline: AreaOutline
}
