package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

/**
 * Strings are sized with their characters and shown as text; boxed values and enum constants are
 * leaves; sizes come from the object sizer.
 */
@Singleton
public class ClassFilterImpl implements ClassFilter {

  private final ObjectSizer sizer;

  @Inject
  public ClassFilterImpl(ObjectSizer sizer) {
    this.sizer = sizer;
  }

  @Override
  public boolean hasCustomSerializer(Class<?> type) {
    // Only String itself; its subclasses cannot exist.
    return type == String.class;
  }

  @Override
  public boolean isSkipped(Class<?> type) {
    // && binds tighter than ||. Integer and Long are skipped; BigDecimal and AtomicInteger lie
    // outside java.lang and are not.
    return type.isEnum() || type == Boolean.class || type == Character.class
      || Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang.");
  }

  @Override
  public long sizeOf(Object o) {
    return sizer.sizeOf(o);
  }
}
