/*
 * Declares image routines that take byte arrays for encoded or pixel data, with int arrays passed
 * alongside; of these, only loadFromMemory and resize return byte arrays.
 */
package v5;

/**
 * The native image library's functions.
 */
public interface NativeImage {
    boolean getBasicInfo(byte[] encoded, int[] output);

    byte[] loadFromMemory(byte[] encoded, int encodedLength, int[] output);

    byte[] resize(byte[] pixels, int[] info, int width, int height, int quality, boolean useMipmap);

    void blend(byte[] source, byte[] target, int[] info, int mode);

    void copyChannel(byte[] source, byte[] target, int sourceChannel, int targetChannel, int mode);

    void invert(byte[] pixels);

    void setTransparentColor(byte[] pixels, int index, long color);

    void gaussianBlur(byte[] data, int[] info, int radius, int count);
}
