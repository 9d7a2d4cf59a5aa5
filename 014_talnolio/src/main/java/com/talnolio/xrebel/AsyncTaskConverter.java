/*
 * Pairs a ProtocolConverter from AsyncTask to AsyncTaskData with the exact task class it handles,
 * which the registry reads through getTaskType to key its lookup.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.async.AsyncTask;
import com.talnolio.xrebel.sdk.protocol.async.AsyncTaskData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

public abstract class AsyncTaskConverter implements ProtocolConverter<AsyncTask, AsyncTaskData> {

  private final Class<? extends AsyncTask> taskType;

  public AsyncTaskConverter(Class<? extends AsyncTask> taskType) {
      this.taskType = taskType;
  }

  public Class<? extends AsyncTask> getTaskType() {
      return taskType;
  }

}
