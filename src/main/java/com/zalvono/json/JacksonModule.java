package com.zalvono.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.ZonedDateTime;

/**
 * Writes ZonedDateTime as epoch milliseconds, which ES date fields accept, and reads a JSON object
 * or array into a String property as its JSON text, such as the _source of a search hit.
 */
public class JacksonModule extends SimpleModule {
  public JacksonModule() {
    addSerializer(ZonedDateTime.class, new StdSerializer<>(ZonedDateTime.class) {
      @Override
      public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Zone and sub-millisecond parts are dropped. For example, 2020-01-01T00:00:00Z is written
        // as 1577836800000.
        gen.writeNumber(value.toInstant().toEpochMilli());
      }
    });
    addDeserializer(String.class, new StdDeserializer<>(String.class) {
      @Override
      public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // An object or array is read whole and returned as compact JSON text with its key order
        // kept. The plain String path below handles scalar tokens only.
        if (p.isExpectedStartObjectToken() || p.isExpectedStartArrayToken()) {
          return ctxt.readTree(p).toString();
        }
        // Every other token goes through Jackson's own String handling, so plain string properties
        // read as usual.
        return StringDeserializer.instance.deserialize(p, ctxt);
      }
    });
  }
}
