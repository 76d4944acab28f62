/*
 * Bridges a physics engine implemented in native code to the NativePhysics interface through one
 * shared instance with no Java state. Worlds, bodies and joints live only on the native side and
 * reach Java as long handles. createWorld yields the handle that createBody, createJointBall and
 * the other world calls take. createBody yields the handle that the shape, transform and position
 * calls take. Nothing here stores or checks these handles, so the caller owns them and must pass
 * each back only to the calls that expect its kind.
 */
package rs.lib.android;

import v5.NativePhysics;

public final class RsAndroidNativePhysics implements NativePhysics {
    public static final RsAndroidNativePhysics instance;

    static {
        RsAndroidNativePhysics localInstance = new RsAndroidNativePhysics();
        instance = localInstance;
    }

    private RsAndroidNativePhysics() {}

    @Override
    public native long createWorld(float gravityX, float gravityY);

    @Override
    public native void clearWorld(long world);

    @Override
    public native void updateWorld(long world, float delta);

    @Override
    public native void setWind(long world, float magnitude, float direction);

    @Override
    public native void applyTorque(long world, float torque);

    @Override
    public native void destroyWorld(long world);

    @Override
    public native float[] getBodyTransform(long body);

    @Override
    public native void setBodyPosition(long body, float x, float y);

    @Override
    public native long createJointBall(long world, long body, float radius, float friction, float damping, float stiffness);

    @Override
    public native void setJointLengthFactor(long joint, float stiffness);

    @Override
    public native long createBody(long world, float width, float height, float depth, float density, float friction, float restitution, float linearDamping, float angularDamping);

    @Override
    public native void addConvexShape(long body, float[] vertices, float scale);

    @Override
    public native void addBoxShape(long body, float width, float height, float depth);

    @Override
    public native void addPlaneShape(long body, float distance);
}
