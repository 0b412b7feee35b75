/*
 * A Jackson deserializer that reads whatever JSON value sits at the current position, object,
 * array or scalar, and returns it as JSON text, so it can be stored in a String field.
 */
package com.zalretix.Models;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class RawJsonDeserializer extends JsonDeserializer<String>
{
  @Override
  public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    // The cast requires the parser's codec to be an ObjectMapper.
    ObjectMapper oc = (ObjectMapper) jp.getCodec();
    JsonNode node = oc.readTree(jp);
    return oc.writeValueAsString(node);
  }
}
