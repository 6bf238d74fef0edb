/* Stand-in for the host scheduler's task failure. */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
    public TaskExecutionException(String message) {
        super(message);
    }
}
