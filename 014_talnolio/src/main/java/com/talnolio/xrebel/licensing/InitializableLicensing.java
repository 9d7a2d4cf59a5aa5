package com.talnolio.xrebel.licensing;

public interface InitializableLicensing extends Licensing {

  Licensing getDelegate();

  boolean isInitialized();

}
