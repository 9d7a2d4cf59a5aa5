package com.talnolio.http.proxy;

/**
 * Marks a proxy provider that keeps proxy credentials between calls (authSucceeded/authFailed take effect).
 */
public interface ProxyAuthStorage {
}
