/*
 * Base for sprites: holds a texture region, position, scale and name, leaving update to
 * subclasses.
 */
package graphics.sprite;

import rs.lib.mp.pixi.TextureRegion;

public abstract class SpriteBase {
	public TextureRegion displayObject;
	public float posX;
	public float posY;
	public float scale;
	private String name;

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public abstract void update();
}
