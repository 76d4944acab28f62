/*
 * Second names for three task types; each alias is the very same type.
 */
package rs.lib.mp.task

typealias TaskFactory = TaskBuilder

typealias TaskGroup = Task3

typealias LoadTaskWrapper = TargetTask
