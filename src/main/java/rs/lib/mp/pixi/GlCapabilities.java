/*
 * detect queries the current OpenGL ES context and stores the version, anisotropy limit, maximum
 * texture size, half-float support and vertex-array-object support in static fields. The instance
 * getters and getDebugInfo read those fields. Until detect runs, they return the field defaults:
 * version 2, anisotropy 1, texture size 0 and both flags false. detect must run on a thread with a
 * current GL context.
 */
package rs.lib.mp.pixi;

import android.opengl.GLES20;

import gl.GlHelper;

import core.Log;

public final class GlCapabilities {
    private static int glVersion = 2;
    private static int maxAnisotropy = 1;
    private static int maxTextureSize;
    private static boolean halfFloatSupported;
    private static boolean vertexArrayObjectSupported;
    public static final GlCapabilities instance;

    public final void detect() {
        boolean vaoSupported = false;
        float[] maxAnisotropyArray = new float[1];
        int[] maxTextureSizeArray = new int[1];
        GlHelper glHelper = GlHelper.INSTANCE;
        // This string is used as the extension list. If it is null, detect throws before any field
        // is assigned, so every earlier value stays in place.
        String extensions = GLES20.glGetString(7939);
        if (extensions == null) throw new IllegalStateException("Required value was null.".toString());
        String version = GLES20.glGetString(7938);
        if (version == null) version = "2.0";
        // Only text containing OpenGL ES 3. counts as version 3, and a null string is read as 2.0.
        // For example, OpenGL ES 3.2 gives 3, while OpenGL ES 2.0 gives 2.
        glVersion = version.contains("OpenGL ES 3.") ? 3 : 2;
        Log.i("glVersion=" + glVersion);
        if (extensions.contains("filter_anisotropic")) {
            GLES20.glGetFloatv(34047, maxAnisotropyArray, 0);
            int anisotropyValue = (int) maxAnisotropyArray[0];
            // The float limit is truncated to int and capped at 8: a reported 16.0 becomes 8,
            // while 4.0 stays 4.
            maxAnisotropy = Math.min(anisotropyValue, 8);
        } else {
            // Without the extension the limit becomes 0, not the starting value of 1.
            maxAnisotropy = 0;
        }
        GLES20.glGetIntegerv(3379, maxTextureSizeArray, 0);
        maxTextureSize = maxTextureSizeArray[0];
        // Version 3 implies half-float color buffers and vertex array objects; on version 2, each
        // depends on finding its extension name.
        halfFloatSupported = glVersion >= 3 || extensions.contains("color_buffer_half_float");
        if (glVersion >= 3 || extensions.contains("OES_vertex_array_object") ||
                extensions.contains("ARB_vertex_array_object") ||
                extensions.contains("APPLE_vertex_array_object")) {
            vaoSupported = true;
        }
        vertexArrayObjectSupported = vaoSupported;
    }

    /**
     * The limits and features as last detected, for the log.
     */
    public static String getDebugInfo() {
        return "glVersion=" + glVersion + ", maxTextureSize=" + maxTextureSize + ", maxAnisotropy=" + maxAnisotropy
            + ", halfFloat=" + halfFloatSupported + ", vao=" + vertexArrayObjectSupported;
    }

    public final int getGlVersion() {
        return glVersion;
    }

    public final int getMaxAnisotropy() {
        return maxAnisotropy;
    }

    public final int getMaxTextureSize() {
        return maxTextureSize;
    }

    public final boolean isHalfFloatSupported() {
        return halfFloatSupported;
    }

    public final boolean isVertexArrayObjectSupported() {
        return vertexArrayObjectSupported;
    }

    private GlCapabilities() {
    }

    static {
        GlCapabilities localInstance = new GlCapabilities();
        instance = localInstance;
    }
}
