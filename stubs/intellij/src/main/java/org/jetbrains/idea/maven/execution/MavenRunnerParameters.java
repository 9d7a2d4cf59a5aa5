// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.idea.maven.execution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

public class MavenRunnerParameters {
    private String workingDirPath;
    private List<String> goals = new ArrayList<>();
    private Map<String, Boolean> profilesMap = new HashMap<>();
    public String getWorkingDirPath() { return workingDirPath; }
    public void setWorkingDirPath(String path) { workingDirPath = path; }
    public List<String> getGoals() { return goals; }
    public void setGoals(List<String> goals) { this.goals = goals; }
    public Map<String, Boolean> getProfilesMap() { return profilesMap; }
    public void setProfilesMap(Map<String, Boolean> profilesMap) { this.profilesMap = profilesMap; }
    @Override public String toString() { return "goals=" + goals + ", dir=" + workingDirPath; }
}
