package com.zalvono.search.client.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an ES range query, serialized as {"range":{field:{"gte":start,"lte":end}}}. A null bound
 * is left out, so a range with only a start or only an end stays open on the other side.
 */
public class RangeBuilder {
  public Map<String, Map<String, Object>> range = new LinkedHashMap<>();

  public RangeBuilder greaterThanOrEqual(String field, Object value) {
    return bound(field, "gte", value);
  }

  public RangeBuilder lessThanOrEqual(String field, Object value) {
    return bound(field, "lte", value);
  }

  private RangeBuilder bound(String field, String operator, Object value) {
    // The field's map is created even when the value is null, so two null bounds give
    // {"range":{field:{}}}.
    Map<String, Object> bounds = range.computeIfAbsent(field, f -> new LinkedHashMap<>());
    if (value != null) {
      // A second bound with the same operator on a field replaces the first.
      bounds.put(operator, value);
    }
    return this;
  }
}
