package com.talnolio.jrebel.remoting.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Writes a module's rebel-remote.xml, which holds the id the module has on the remote server.
 */
public class RebelRemoteEditor {

  private final String id;

  public RebelRemoteEditor(String id) {
    this.id = id;
  }

  /** Writes the XML; closes the stream when asked to. */
  public void generateXml(OutputStream out, boolean closeStream) throws IOException {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    writer.write("<rebel-remote>\n");
    // Escaping keeps the file valid XML when the id holds & or <.
    writer.write("    <id>" + StringEscapeUtils.escapeXml10(id) + "</id>\n");
    writer.write("</rebel-remote>\n");
    // The writer buffers encoded bytes, so the flush is needed even when the caller keeps the
    // stream open.
    writer.flush();
    if (closeStream) {
      writer.close();
    }
  }
}
