package com.talnolio.xrebel.memory.web.sdk;

import java.util.List;

/**
 * The no-argument constructor leaves issues and stats null, so readers must handle both being
 * null.
 */
public final class IssuesSearchedResponse {

  /**
   * List of all detected issues.
   */
  public final List<MemoryIssueData> issues;

  /**
   * Short statistics about the search procedure.
   */
  public final IssuesSearchedStatsData stats;

  public IssuesSearchedResponse() {
    this.issues = null;
    this.stats = null;
  }

  public IssuesSearchedResponse(List<MemoryIssueData> issues, IssuesSearchedStatsData stats) {
    this.issues = issues;
    this.stats = stats;
  }

}
