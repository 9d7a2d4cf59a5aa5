/*
 * Converts collected memory issues into transport data objects by dispatching on each issue's type
 * to a builder registered in the constructor. Duplicate-string issues keep a possibly truncated
 * value and all their locations. Sparse-array issues treat the value as a class name and report
 * only their first location, together with the issue name. Class names are split into a simple
 * name and a package on the last dot.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memory.issues.sdk.IssueTypes;
import com.talnolio.xrebel.memory.web.sdk.DuplicateStringIssueData;
import com.talnolio.xrebel.memory.web.sdk.LocationData;
import com.talnolio.xrebel.memory.web.sdk.MemoryIssueData;
import com.talnolio.xrebel.memory.web.sdk.ReflectTypeData;
import com.talnolio.xrebel.memory.web.sdk.SparseArrayIssueData;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

@Singleton
public class MemoryIssueDataBuilder {

  public interface IssueBuilder {
    MemoryIssueData build(MemoryIssue issue);
  }

  EnumMap<IssueTypes, IssueBuilder> issueBuilders = MapFactory.create(IssueTypes.class);

  private final RebelConfiguration configuration;

  @Inject
  public MemoryIssueDataBuilder(final RebelConfiguration configuration) {
    this.configuration = configuration;
    issueBuilders.put(IssueTypes.DUPLICATE_STRING, new IssueBuilder() {
      @Override
      public MemoryIssueData build(MemoryIssue issue) {
        return new DuplicateStringIssueData(issue.getType(), truncateText(issue.getValue()), toLocations(issue.getLocations()));
      }
    });
    issueBuilders.put(IssueTypes.SPARSE_ARRAY, new IssueBuilder() {

      @Override
      public MemoryIssueData build(MemoryIssue issue) {
        return new SparseArrayIssueData(issue.getType(), toReflectType(issue.getValue()), toLocationData(issue));
      }
    });
  }

  public List<MemoryIssueData> buildIssues(List<MemoryIssue> issues) {
    List<MemoryIssueData> issueData = ArrayListFactory.create();
    for (MemoryIssue issue : issues) {
      // Only the two types registered in the constructor have builders; for any other type the
      // lookup yields null and the call throws.
      issueData.add(issueBuilders.get(issue.getType()).build(issue));
    }
    return issueData;
  }

  private static Set<LocationData> toLocations(Set<IssueLocation> locations) {
    Set<LocationData> memoryLocations = SetFactory.create();
    for (IssueLocation l : locations) {
      memoryLocations.add(new LocationData(l.methodName, toReflectType(l.className), l.lineNumber, l.fileName, null));
    }
    return memoryLocations;
  }

  private static LocationData toLocationData(MemoryIssue issue) {
    // Requires at least one location; an empty set makes next throw NoSuchElementException.
    IssueLocation location = issue.getLocations().iterator().next();
    return new LocationData(location.methodName, toReflectType(location.className), location.lineNumber, location.fileName, issue.getName());
  }

  private static ReflectTypeData toReflectType(String type) {
    // Example: java.util.HashMap gives the simple name HashMap and the package java.util. A name
    // with no dot, or whose only dot is the first character, is kept whole with no package.
    int i = type.lastIndexOf('.');
    if (i > 0 && type.length() > i) {
      return new ReflectTypeData(type.substring(i + 1), type.substring(0, i), null);
    } else {
      return new ReflectTypeData(type, null, null);
    }
  }

  private String truncateText(String text) {
    // With maxTextLength 5, abcdefgh becomes abcde followed by an ellipsis; null and shorter text
    // pass through unchanged.
    if (text != null && text.length() > configuration.maxTextLength) {
      return text.substring(0, configuration.maxTextLength) + "…";
    }
    return text;
  }

}
