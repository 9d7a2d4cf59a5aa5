package com.talnolio.jrebel.remoting;

/**
 * What a notification tells of one transaction: project, server and failure. Two infos with the
 * same project, server and failure text are equal, so the same result is listed once.
 */
public class TransactionInfo {

  private final Transaction transaction;
  private final String project;
  private final String server;
  private final Throwable exception;

  public TransactionInfo(Transaction transaction) {
    this.transaction = transaction;
    // Project and server names and the failure are read once here, so equality and hash stay fixed
    // while the info sits in a set.
    this.project = transaction.getProject().getName();
    this.server = transaction.getRemoteServer().getNameOrUrl();
    this.exception = transaction.getException();
  }

  public Transaction getTransaction() {
    return transaction;
  }

  public String getProject() {
    return project;
  }

  public String getServer() {
    return server;
  }

  public Throwable getException() {
    return exception;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TransactionInfo that = (TransactionInfo) o;
    // Failures compare by their String.valueOf text (class name and message), not by identity. Two
    // separate exceptions with the same text count as one, and two infos without a failure both
    // give "null".
    return project.equals(that.project) && server.equals(that.server)
        && String.valueOf(exception).equals(String.valueOf(that.exception));
  }

  @Override
  public int hashCode() {
    int result = project.hashCode();
    result = 31 * result + server.hashCode();
    // Hashes the same failure text that equals compares, so equal infos get equal hashes.
    result = 31 * result + String.valueOf(exception).hashCode();
    return result;
  }
}
