/*
 * Builds the body of an Elasticsearch bool query as a map from clause type (filter, must,
 * must_not, should) to a list of clauses. Every public method appends clauses and returns this, so
 * calls chain. Most go through the private add, which nests a JSON of field and value inside a
 * JSON keyed by the query type and skips null values. Collection overloads ignore null or empty
 * collections and add either one match clause per value or a single terms clause. Nested
 * BoolBuilder or RangeBuilder objects can be added as clauses, as termsOrMissing does.
 */
package com.zalvono.search.client.domain;

import com.zalvono.search.client.domain.request.JSON;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BoolBuilder {
  /**
   * Lists are created on first use, so a missing key means no clauses of that type.
   */
  public Map<String, List<Object>> bool = new HashMap<>();

  /**
   * Appends any clause object as is, without the null check of the private add.
   */
  public BoolBuilder add(String boolType, Object custom) {
    bool.computeIfAbsent(boolType, type -> new ArrayList<>()).add(custom);
    return this;
  }

  public BoolBuilder filterMatch(String field, Object value) {
    return add("filter", "match", field, value);
  }

  /**
   * Adds a separate match clause per value, so in a filter every value must match; null elements
   * are skipped.
   */
  public BoolBuilder filterMatch(String field, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return this;
    }

    values.forEach(value -> filterMatch(field, value));
    return this;
  }

  public BoolBuilder filterRange(String field, ZonedDateTime start, ZonedDateTime end) {
    if (start == null && end == null) {
      return this;
    }

    // Swap start and end if start is after end.
    if (start != null && end != null && start.isAfter(end)) {
      ZonedDateTime temp = start;
      start = end;
      end = temp;
    }

    return add("filter", new RangeBuilder().greaterThanOrEqual(field, start).lessThanOrEqual(field, end));
  }

  /**
   * Unlike the ZonedDateTime overload, these bounds are never reordered.
   */
  public BoolBuilder filterRange(String field, Object start, Object end) {
    if (start == null && end == null) {
      return this;
    }

    return add("filter", new RangeBuilder().greaterThanOrEqual(field, start).lessThanOrEqual(field, end));
  }

  public BoolBuilder filterTerm(String field, Object value) {
    return add("filter", "term", field, value);
  }

  /**
   * All values go into one terms clause instead of one clause each.
   */
  public BoolBuilder filterTerm(String field, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return this;
    }

    return add("filter", "terms", field, values);
  }

  public BoolBuilder mustMatch(String field, Object value) {
    return add("must", "match", field, value);
  }

  public BoolBuilder mustMatch(String field, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return this;
    }

    values.forEach(value -> mustMatch(field, value));
    return this;
  }

  /**
   * The inner key is the literal "field" and its value is the field name, as the exists query
   * expects.
   */
  public BoolBuilder mustNotExist(String field) {
    return add("must_not", "exists", "field", field);
  }

  public BoolBuilder mustNotMatch(String field, Object value) {
    return add("must_not", "match", field, value);
  }

  public BoolBuilder mustNotTerm(String field, Object value) {
    return add("must_not", "term", field, value);
  }

  public BoolBuilder mustQueryString(String queryString) {
    if (queryString == null) {
      return this;
    }

    return add("must", new JSON("query_string", new JSON("query", queryString)));
  }

  public BoolBuilder mustTerm(String field, Object value) {
    return add("must", "term", field, value);
  }

  public BoolBuilder mustTerm(String field, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return this;
    }

    return add("must", "terms", field, values);
  }

  public BoolBuilder shouldMatch(String field, Object value) {
    return add("should", "match", field, value);
  }

  public BoolBuilder shouldMatch(String field, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return this;
    }

    values.forEach(value -> shouldMatch(field, value));
    return this;
  }

  public BoolBuilder shouldTerm(String field, Object value) {
    return add("should", "term", field, value);
  }

  public BoolBuilder shouldTerm(String field, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return this;
    }

    return add("should", "terms", field, values);
  }

  /**
   * Values pass through shouldTerm, so with null or empty values only the missing-field branch is
   * added.
   */
  public BoolBuilder termsOrMissing(String field, Collection<?> values) {
    // Filter on documents where the field has one of the values or does not exist at all.
    return add("filter", new BoolBuilder()
        .shouldTerm(field, values)
        .add("should", new BoolBuilder().mustNotExist(field)));
  }

  /**
   * Lets callers run conditional steps inside a chain; the consumer mutates this same builder.
   */
  public BoolBuilder with(Consumer<BoolBuilder> consumer) {
    consumer.accept(this);
    return this;
  }

  /**
   * A null value returns early, before the list for boolType is created.
   */
  private BoolBuilder add(String boolType, String queryType, String field, Object value) {
    if (value == null) {
      return this;
    }

    bool.computeIfAbsent(boolType, type -> new ArrayList<>()).add(new JSON(queryType, new JSON(field, value)));
    return this;
  }
}
