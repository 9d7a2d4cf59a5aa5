/*
 * Builds a Jackson ObjectMapper whose one registered module serializes License through a
 * LicenseSerializer bound to the given license manager, and ValidationError through its own
 * serializer. Every call returns a new, separately configured mapper.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.module.SimpleModule;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseManager2;
import com.talnolio.xrebel.licensing.LicenseSerializer;
import com.talnolio.xrebel.sdk.wire.ValidationError;
import com.talnolio.xrebel.sdk.wire.ValidationErrorSerializer;

public class ObjectMapperFactory {

  public static ObjectMapper createObjectMapper(LicenseManager2 licenseManager) {
    ObjectMapper mapper = new ObjectMapper();

    // With AUTO_CLOSE_TARGET disabled, writing JSON to a stream or writer leaves that target open,
    // so the caller keeps ownership of it and must close it.
    mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    SimpleModule module = new SimpleModule();
    module.addSerializer(License.class, new LicenseSerializer(licenseManager));
    module.addSerializer(ValidationError.class, new ValidationErrorSerializer());

    mapper.registerModule(module);
    return mapper;
  }
}
