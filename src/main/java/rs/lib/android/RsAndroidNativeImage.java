/*
 * Exposes image decoding, resizing, blending, channel copying, inversion, transparent-color
 * setting and blur through the NativeImage interface, as one shared instance whose every method is
 * native. The class keeps no state and checks no arguments, so each array passes to native code as
 * given. Calling any method needs the native library that provides these symbols to be loaded in
 * the process first, or the JVM throws UnsatisfiedLinkError.
 */
package rs.lib.android;

import v5.NativeImage;

public final class RsAndroidNativeImage implements NativeImage {
    /**
     * The only instance, built in the static initializer; the private constructor stops any other
     * from being made.
     */
    public static final RsAndroidNativeImage instance;

    static {
        RsAndroidNativeImage localInstance = new RsAndroidNativeImage();
        instance = localInstance;
    }

    private RsAndroidNativeImage() {}

    @Override
    public native boolean getBasicInfo(byte[] encoded, int[] output);

    @Override
    public native byte[] loadFromMemory(byte[] encoded, int encodedLength, int[] output);

    @Override
    public native byte[] resize(byte[] pixels, int[] info, int width, int height, int quality, boolean useMipmap);

    @Override
    public native void blend(byte[] source, byte[] target, int[] info, int mode);

    @Override
    public native void copyChannel(byte[] source, byte[] target, int sourceChannel, int targetChannel, int mode);

    @Override
    public native void invert(byte[] pixels);

    @Override
    public native void setTransparentColor(byte[] pixels, int index, long color);

    @Override
    public native void gaussianBlur(byte[] data, int[] info, int radius, int count);
}
