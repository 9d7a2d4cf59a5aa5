package com.talnolio.xrebel.plugin.it;

import org.eclipse.wst.server.core.model.RuntimeDelegate;

/** Runtime delegate of the test server types. */
public class TestRuntime extends RuntimeDelegate {
}
