/*
 * Declares an empty class with no members or behaviour.
 */
package tasks

class TaskSource
