/*
 * Declares physics calls that work through long handles. createWorld returns a world handle, which
 * the world calls, createBody and createJointBall take. Those two calls return longs of the kind
 * that the body and joint calls take, and shapes are added to a body handle. destroyWorld pairs
 * with createWorld.
 */
package v5;

/**
 * The native physics library's functions.
 */
public interface NativePhysics {
    long createWorld(float gravityX, float gravityY);

    void clearWorld(long world);

    void updateWorld(long world, float delta);

    void setWind(long world, float magnitude, float direction);

    void applyTorque(long world, float torque);

    void destroyWorld(long world);

    float[] getBodyTransform(long body);

    void setBodyPosition(long body, float x, float y);

    long createJointBall(long world, long body, float radius, float friction, float damping, float stiffness);

    void setJointLengthFactor(long joint, float stiffness);

    long createBody(long world, float width, float height, float depth, float density, float friction, float restitution, float linearDamping, float angularDamping);

    void addConvexShape(long body, float[] vertices, float scale);

    void addBoxShape(long body, float width, float height, float depth);

    void addPlaneShape(long body, float distance);
}
