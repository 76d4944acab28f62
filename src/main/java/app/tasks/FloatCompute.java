/*
 * Single-method callback that computes and returns a float value each call.
 */
package app.tasks;

public interface FloatCompute {
  float run();
}
