// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    private final boolean chooseFiles, chooseFolders, chooseJars, chooseJarsAsFiles, chooseJarContents, chooseMultiple;
    private String title;

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
        this.chooseJars = chooseJars;
        this.chooseJarsAsFiles = chooseJarsAsFiles;
        this.chooseJarContents = chooseJarContents;
        this.chooseMultiple = chooseMultiple;
    }

    public boolean isChooseFiles() { return chooseFiles; }
    public boolean isChooseFolders() { return chooseFolders; }
    public boolean isChooseMultiple() { return chooseMultiple; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public FileChooserDescriptor withTitle(String title) { this.title = title; return this; }
}
