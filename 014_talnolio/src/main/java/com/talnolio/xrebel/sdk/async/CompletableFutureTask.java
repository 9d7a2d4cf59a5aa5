/*
 * An asynchronous task that also records a method name and, optionally, one task to show as its
 * parent in place of the parents array.
 */
package com.talnolio.xrebel.sdk.async;

public class CompletableFutureTask extends AsyncTask {
	public final String methodName;
	// This is used to show as the actual parent of this task
	public volatile AsyncTask actualParent = null;

	public CompletableFutureTask(String taskName, String method, AsyncTask[] parents) {
		super(taskName, parents);
		this.methodName = method;
	}

	/**
	 * Parents, children and actualParent are printed by task id only, never by their own toString,
	 * so a cycle in the task graph cannot recurse here; a null entry in parents prints as null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AsyncTask { \n")
				.append("  taskId : ").append(taskId)
				.append(",\n  taskName: ").append(taskName)
				.append(",\n  stopWatch : ").append(stopWatch)
				.append(",\n  timeMeasurement: ").append(timeMeasurement)
				.append(",\n  methodName: ").append(methodName)
				.append(",\n  actualParent: ").append(actualParent == null ? "null" : actualParent.taskId)
				.append(",\n  parents : ");
		if (parents == null) {
			sb.append("null,\n");
		} else {
			sb.append("[");
			for (AsyncTask parent : parents) {
				if (parent == null) {
					sb.append("null");
				} else {
					sb.append(parent.taskId);
				}
				sb.append(",");
			}
			sb.append("],\n  children : [");
		}

		for (AsyncTask asyncTask : children) {
			sb.append(asyncTask.taskId).append(",");
		}
		sb.append("],\n}");
		return sb.toString();
	}
}
