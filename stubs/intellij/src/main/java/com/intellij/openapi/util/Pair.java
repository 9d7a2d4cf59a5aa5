// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util;

/**
 * Identity equality, unlike the platform's Pair.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;
    public Pair(A first, B second) { this.first = first; this.second = second; }
    public static <A, B> Pair<A, B> create(A first, B second) { return new Pair<>(first, second); }
    public static <A, B> Pair<A, B> pair(A first, B second) { return new Pair<>(first, second); }
    public final A getFirst() { return first; }
    public final B getSecond() { return second; }
}
