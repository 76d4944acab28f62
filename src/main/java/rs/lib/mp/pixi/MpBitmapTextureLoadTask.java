package rs.lib.mp.pixi;

/**
 * Texture-loading task that keeps both the finished texture and the bitmap it was made from.
 */
public abstract class MpBitmapTextureLoadTask extends TextureTask {
    private MpTexture texture;
    /**
     * Holds the bitmap from which the texture is built.
     */
    private d4.f_2 bitmap;

    public final MpTexture getTexture() {
        return this.texture;
    }

    public final d4.f_2 getBitmap() {
        return this.bitmap;
    }

    protected final boolean hasTexture() {
        return this.texture != null;
    }

    public final void setTexture(MpTexture texture) {
        this.texture = texture;
    }

    public final void setBitmap(d4.f_2 bitmap) {
        this.bitmap = bitmap;
    }
}
