/*
 * Abstract Task2 subtype that adds no members of its own.
 */
package app.tasks;

import rs.lib.mp.task.Task2;

public abstract class PlatformTask extends Task2 {

}
