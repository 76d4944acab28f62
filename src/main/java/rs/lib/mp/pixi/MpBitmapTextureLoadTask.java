/*
 * TextureTask that also carries an MpTexture and an RsBitmap, both null until set. This class's
 * private texture field is separate from the public texture field inherited from TextureTask, so
 * setTexture here leaves requireTexture's value unchanged.
 */
package rs.lib.mp.pixi;

import graphics.RsBitmap;

public abstract class MpBitmapTextureLoadTask extends TextureTask {
    private MpTexture texture;
    private RsBitmap bitmap;

    public final MpTexture getTexture() {
        return this.texture;
    }

    public final RsBitmap getBitmap() {
        return this.bitmap;
    }

    protected final boolean hasTexture() {
        return this.texture != null;
    }

    public final void setTexture(MpTexture texture) {
        this.texture = texture;
    }

    public final void setBitmap(RsBitmap bitmap) {
        this.bitmap = bitmap;
    }
}
