/*
 * Builds a Jackson ObjectMapper that serializes License objects through a LicenseSerializer backed
 * by the given LicenseManager2, and ValidationError objects through ValidationErrorSerializer.
 * Each call returns a new mapper.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.module.SimpleModule;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseSerializer;
import com.talnolio.xrebel.licensing.LicenseManager2;
import com.talnolio.xrebel.sdk.wire.ValidationError;
import com.talnolio.xrebel.sdk.wire.ValidationErrorSerializer;

public class JsonMapperFactory {
  public static ObjectMapper create(LicenseManager2 licenseService) {
    // With AUTO_CLOSE_TARGET, closing the generator also closes the stream or writer it writes to.
    ObjectMapper mapper = new ObjectMapper()
      .enable(new JsonGenerator.Feature[]{JsonGenerator.Feature.AUTO_CLOSE_TARGET});
    SimpleModule module = new SimpleModule();
    module.addSerializer(License.class, new LicenseSerializer(licenseService));
    module.addSerializer(ValidationError.class, new ValidationErrorSerializer());
    mapper.registerModule(module);
    return mapper;
  }
}
