package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl;

import com.talnolio.xrebel.XRebelException;
import com.talnolio.xrebel.XRebelRuntimeException;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Runs each detector in turn, stores the first non-null result and offers XML and path helpers to
 * detectors.
 */
public abstract class ServerTypeDetector {

  public interface ContainerDetector {
    public ContainerInfo detect();
  }

  /**
   * volatile so a context assigned by init on one thread is seen by another running detection.
   */
  private volatile ServerDSLContext context;

  private ContainerInfo containerInfo;

  public abstract Collection<ContainerDetector> getContainerDetectors();

  public abstract ContainerInfo detectServerTypeOnly(ServerDSLContext context);

  /**
   * Allows assigning a new Context.
   */
  public final void init(ServerDSLContext context) {
    this.context = context;
  }

  public ServerDSLContext getContext() {
    return context;
  }

  /**
   * Handles the given exception with most rules.
   * 
   * @param t the exception instance to check/handle.
   * @return 'true' if detection is to stop immediately and 'false' otherwise
   */
  private boolean stopForException(Throwable t) {
    // Check for the actual exception.
    if (t instanceof InvocationTargetException) {
      // Exceptions from reflective calls are unwrapped, so the rules below apply to the real
      // cause.
      t = ((InvocationTargetException) t).getCause();
    }

    if (t instanceof SecurityException) {
      throw (SecurityException) t;
    }

    // flag for swallowing exceptions
    if (t instanceof XRebelRuntimeException) {
      // XRebelException is swallowed and the next detector runs; other XRebelRuntimeExceptions are
      // rethrown.
      if (t instanceof XRebelException) {
        return false; // If it was our exception - swallow it.
      }
      throw (XRebelRuntimeException) t;
    }

    boolean stopRules = stopRulesForUnexpectedException(t);
    // A false hook result stops the whole detection loop; with the default hook this is never
    // reached, since it always throws.
    if (!stopRules) {
      return true;
    }

    return false;
  }

  /**
   * Detects the container by trying each detector in turn, falling back to {@link #detectServerTypeOnly}.
   */
  public ContainerInfo detectContainer() {
    beforeCheck();
    try {
      for (ContainerDetector detector : getContainerDetectors()) {
        // Each detector starts from a reset context so navigation from the previous one does not
        // carry over.
        if (context != null) {
          context.reset();
        }

        try {
          this.containerInfo = detector.detect();
          if (containerInfo != null) {
            break;
          }
        } catch (Throwable t) {
          if (stopForException(t)) {
            break;
          }
        }
      }

      if (containerInfo == null) {
        // Unlike the loop above this is not null-checked; with no context set it throws
        // NullPointerException.
        context.reset();
        try {
          // Any failure of the fallback is swallowed and the result stays null.
          containerInfo = detectServerTypeOnly(context);
        } catch (Throwable e) {}
      }

      return containerInfo;
    } finally {
      // Runs even when a detector's exception propagates.
      afterCheck();
    }
  }

  /**
   * What to do with unexpected exceptions occurring during rule processing.
   * 
   * To throw an exception again just rethrow it in an implementation.
   * 
   * @return 'true' if the exception is swallowed and 'false' otherwise.
   */
  protected boolean stopRulesForUnexpectedException(Throwable t) {
    if (t instanceof XRebelRuntimeException) {
      throw (XRebelRuntimeException) t;
    }
    throw new RuntimeException("Unexpected exception detected during rule set processing [" + this.getClass().getCanonicalName() + ']', t);
  }

  /**
   * Called before detection; resets the previous result.
   */
  protected void beforeCheck() {
    // Clears the previous result so a failed run cannot return a stale container.
    containerInfo = null;
  }
  
  protected void afterCheck() {

  }
  
  /**
   * @return The result of the last detection, or {@code null} if nothing was detected.
   */
  public ContainerInfo getContainerInfo() {
    return this.containerInfo;
  }
  
  public Document parseStringAsXMLDocument(String val) {
    Exception reason = null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

      // turn off validation
      dbf.setValidating(false);
      // keep comments
      dbf.setIgnoringComments(false);
      // combine CDATA into text nodes
      dbf.setCoalescing(true);
      // no namespace support
      dbf.setNamespaceAware(false);
      // don't resolve external entities or external DTDs
      setFeatureQuietly(dbf, "http://xml.org/sax/features/external-general-entities", false);
      // Each feature is set quietly because not every parser supports it; an unsupported one is
      // skipped instead of failing the parse.
      setFeatureQuietly(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
      setFeatureQuietly(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // NOTE: this one might throw javax.xml.parsers.ParserConfigurationException which is extended from Exception
      DocumentBuilder db = dbf.newDocumentBuilder();
      return db.parse(new InputSource(new StringReader(val)));
    } catch (Exception e) {
      reason = e;
    }
    // Every failure, including a null input or parser setup error, ends as XRebelException, which
    // detectContainer swallows.
    throw new XRebelException("Can't parse the string as xml", reason);
  }

  private static void setFeatureQuietly(DocumentBuilderFactory dbf, String feature, boolean value) {
    try {
      dbf.setFeature(feature, value);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser
    }
  }


  /**
   * Hook to check the folder and replace it if needed; returns it unchanged by default.
   * 
   * @return root folder
   */
  public File checkFolderAndChangeIfNeed(File root) {
    return root;
  }

  public String removeQuotes(String input) {
    // Strips exactly one pair of surrounding double quotes, e.g. "\"x\"" becomes "x"; strings
    // shorter than two characters come back unchanged.
    if (input != null && input.length() >= 2) {
      if (input.startsWith("\"") && input.endsWith("\"")) {
        return input.substring(1, input.length() - 1);
      } else {
        return input;
      }
    }
    return input;
  }

  /**
   * A "safe" check if a file (navigated in the last segment) exists. Resets the Context first.
   */
  public static boolean fileExists(ServerDSLContext context, String... segments) {
    // Resets the shared context, so any navigation the caller had set up is lost.
    context.reset();

    // An empty segments array throws ArrayIndexOutOfBoundsException here, outside the try.
    String last = segments[segments.length - 1];

    String[] xs = new String[segments.length - 1];
    System.arraycopy(segments, 0, xs, 0, segments.length - 1);
    try {
      // Navigation is taken to throw when a segment is missing; any throwable counts as not
      // existing.
      context.dir(xs).child(last);
      return true;
    } catch (Throwable e) {
      // fall through
    }

    return false;
  }
}
