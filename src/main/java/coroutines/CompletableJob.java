/*
 * Marker interface for a Job that adds no members of its own.
 */
package coroutines;

public interface CompletableJob extends Job {
}
