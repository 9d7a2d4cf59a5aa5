package org.zeroturnaround.common.xml.search;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DomSearcherTest {

  private static final String XML = "<application><classpath>"
      + "<dir name='a'>/work/a/classes</dir><dir name='b'>/other/b</dir>"
      + "<group><dir><dir>/work/nested</dir></dir></group>"
      + "</classpath><web/></application>";

  @Test
  public void findsMatchingElementsButNotInsideAMatch() throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));

    List<Node> dirs = DomSearcher.findRecursively(doc, new DomNamePredicate("dir"));
    // Three, not four: once a dir matches, the dir inside it is not searched.
    assertEquals(3, dirs.size());

    List<Node> underWork = DomSearcher.findRecursively(doc, new DomNameAndTextContentPrefixPredicate("dir", "/work"));
    // /work/a/classes and the outer nested dir, whose text content includes its child's.
    assertEquals(2, underWork.size());
    assertEquals("/work/a/classes", underWork.get(0).getTextContent());

    assertEquals(1, DomSearcher.findRecursively(doc, new DomNameAndTextContentPredicate("dir", "/other/b")).size());
    // web has no text, so it does not match.
    assertEquals(0, DomSearcher.findRecursively(doc, new DomNameWithAnyTextContentPredicate("web")).size());
  }
}
