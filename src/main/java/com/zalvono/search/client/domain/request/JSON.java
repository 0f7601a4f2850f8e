package com.zalvono.search.client.domain.request;

import java.util.LinkedHashMap;

/**
 * A JSON object with one key, so new JSON("term", new JSON("status", 1)) serializes as
 * {"term":{"status":1}}.
 */
public class JSON extends LinkedHashMap<String, Object> {
  /**
   * Further put calls add keys, and they serialize in insertion order.
   */
  public JSON(String key, Object value) {
    put(key, value);
  }
}
