/*
 * Declares an empty interface, so implementers take on no methods from it.
 */
package app.executor;

public interface TaskExecutor {
}
