package com.talnolio.xrebel.session;

/**
 * The session plug-in's service, bound to SessionManager.
 */
public interface SessionService {
}
