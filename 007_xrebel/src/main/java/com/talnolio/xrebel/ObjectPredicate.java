/*
 * A test on an arbitrary object, with a shared ALWAYS_TRUE instance that accepts anything, null
 * included.
 */
package com.talnolio.xrebel;

public abstract interface ObjectPredicate
{
  public static final ObjectPredicate ALWAYS_TRUE = new ObjectPredicate()
  {
    @Override
    public boolean test(Object object)
    {
      return true;
    }
  };
  
  public abstract boolean test(Object object);
}
