/*
 * Memory issue for duplicated strings, adding a name field to the type and locations kept by the
 * superclass.
 */
package com.talnolio.xrebel.memory.web.sdk;

import com.talnolio.xrebel.memory.issues.sdk.IssueTypes;

import java.util.Set;

public class DuplicateStringIssueData extends MemoryIssueData {

    public final String name;

    public DuplicateStringIssueData(IssueTypes type, String name, Set<LocationData> locations) {
      super(type, locations);
      this.name = name;
    }
}
