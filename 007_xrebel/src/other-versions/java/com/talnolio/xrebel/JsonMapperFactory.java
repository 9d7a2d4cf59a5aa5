/*
 * Builds an ObjectMapper that is given the AUTO_CLOSE_TARGET generator feature, plus a module with
 * custom serializers for License, which receives the license service, and for ValidationError.
 * Other types keep the mapper's standard serialization.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseSerializer;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.sdk.wire.ValidationError;
import com.talnolio.xrebel.sdk.wire.ValidationErrorSerializer;

public class JsonMapperFactory {
  public static ObjectMapper createMapper(LicenseService licenseService) {
    ObjectMapper mapper = new ObjectMapper().a(new JsonGenerator.Feature[]{JsonGenerator.Feature.AUTO_CLOSE_TARGET});

    JsonModuleBuilder module = new JsonModuleBuilder();
    module.addSerializer(License.class, new LicenseSerializer(licenseService));
    module.addSerializer(ValidationError.class, new ValidationErrorSerializer());
    mapper.a(module);

    return mapper;
  }
}
