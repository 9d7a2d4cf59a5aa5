/*
 * A representation that wraps a fixed string, returns it from toString and reports itself as not
 * eager.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

public class StringRepr
  implements FlatRepr
{
  private final String value;
  
  public StringRepr(String value)
  {
    this.value = value;
  }
  
  @Override
  public String toString()
  {
    return value;
  }
  
  @Override
  public boolean isEager()
  {
    return false;
  }
}
