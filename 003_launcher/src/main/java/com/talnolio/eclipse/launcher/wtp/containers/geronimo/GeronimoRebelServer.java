/*
 * Gives RebelServer an argument store backed by a Geronimo server's VM argument string, reached
 * through GeronimoDelegates. The store parses that string when it is created and writes it back
 * through the delegate when changes are applied.
 */
package com.talnolio.eclipse.launcher.wtp.containers.geronimo;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.wtp.containers.geronimo.GeronimoDelegates.GeronimoDelegateWrapper;
import com.talnolio.eclipse.launcher.wtp.server.RebelServer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.args.store.StringArgStore;

public class GeronimoRebelServer extends RebelServer {

  private static final Logger log = LoggerFactory.getInstance(GeronimoRebelServer.class);

  public GeronimoRebelServer(final Agent agent) {
    super(agent);
  }

  @Override
  public IPersistentArgStore getArgStore(final IServer server, IServerWorkingCopy workingCopy)
      throws CoreException {
    // The delegate comes from the working copy when one is given, otherwise from the server;
    // GeronimoDelegates.get throws if neither has a known delegate.
    GeronimoDelegateWrapper delegate = GeronimoDelegates.get(workingCopy != null ? workingCopy : server);
    return new GeronimoArgStore(delegate);
  }

  private static class GeronimoArgStore extends StringArgStore implements IPersistentArgStore {

    private final GeronimoDelegateWrapper delegate;

    public GeronimoArgStore(GeronimoDelegateWrapper delegate) throws CoreException {
      super(delegate.getVMArguments(), ArgFormatter.QUOTED, true);
      this.delegate = delegate;
    }

    @Override
    public void apply(ArgChanges changes) {
      String newArgs = preview(changes);
      // Writing only when the previewed string differs from the one read at construction skips the
      // delegate for no-op changes; a failed set is logged, not thrown.
      if (!newArgs.equals(original())) {
        try {
          delegate.setVMArguments(newArgs);
        } catch (CoreException e) {
          log.error(e);
        }
      }
    }

  }

}
