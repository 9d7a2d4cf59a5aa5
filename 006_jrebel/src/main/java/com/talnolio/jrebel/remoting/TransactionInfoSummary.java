package com.talnolio.jrebel.remoting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Counts of distinct projects and servers with a succeeded or failed transaction.
 */
public class TransactionInfoSummary {

  private final Set<String> projectsSuccess = new HashSet<String>();
  private final Set<String> projectsFail = new HashSet<String>();
  private final Set<String> serversSuccess = new HashSet<String>();
  private final Set<String> serversFail = new HashSet<String>();

  public TransactionInfoSummary(List<TransactionInfo> infos) {
    // A project or server with both a succeeded and a failed transaction is counted in both the
    // success and the fail sets. An empty list gives zero for every count.
    for (TransactionInfo info : infos) {
      // A transaction without an exception counts as succeeded.
      if (info.getException() == null) {
        projectsSuccess.add(info.getProject());
        serversSuccess.add(info.getServer());
      } else {
        projectsFail.add(info.getProject());
        serversFail.add(info.getServer());
      }
    }
  }

  public int getNrProjectsSuccess() {
    return projectsSuccess.size();
  }

  public int getNrProjectsFail() {
    return projectsFail.size();
  }

  public int getNrServersSuccess() {
    return serversSuccess.size();
  }

  public int getNrServersFail() {
    return serversFail.size();
  }
}
