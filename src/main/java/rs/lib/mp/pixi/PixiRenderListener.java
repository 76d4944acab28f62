/*
 * Callback that receives an MpPixiRenderer through render.
 */
package rs.lib.mp.pixi;

public interface PixiRenderListener {
    public void render(MpPixiRenderer renderer);
}
