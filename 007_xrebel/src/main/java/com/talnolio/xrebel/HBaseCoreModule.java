/*
 * Registers an HBaseAdminProcessor for HBaseAdmin and an HBaseTableProcessor for HTable with the
 * boot-time services, keyed by fully qualified class name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class HBaseCoreModule implements CoreModule {
  @Override
  public void initialize(BoottimeServices libs) {
    libs.addCBP("org.apache.hadoop.hbase.client.HBaseAdmin", new HBaseAdminProcessor());
    libs.addCBP("org.apache.hadoop.hbase.client.HTable", new HBaseTableProcessor());
  }
}
