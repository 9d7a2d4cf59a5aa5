/*
 * Lists RebelFile entries. BaseRemoteModule asks for one navigator per Dir.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.io.RebelFile;

import java.util.List;

public interface FileNavigator {

    public List<RebelFile> getFiles();
}
