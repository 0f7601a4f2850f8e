/*
 * Serializes one BoolBuilder that uses every kind of clause and compares it with the expected
 * JSON. The engine's client is null because serialize sends nothing to a server.
 */
package com.zalvono.search;

import com.zalvono.search.client.domain.BoolBuilder;
import com.zalvono.search.client.domain.Query;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;

import org.elasticsearch.client.RestClient;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The JSON that BoolBuilder and Query serialize to through the engine, without a server.
 */
public class BoolBuilderTest {
  private final AbstractElasticSearchSearchEngine engine = new AbstractElasticSearchSearchEngine() {
    @Override
    protected RestClient getClient() {
      return null;
    }

    @Override
    protected String getIndexName() {
      return "rules";
    }
  };

  @Test
  public void json() throws Exception {
    ZonedDateTime early = ZonedDateTime.parse("2020-01-01T00:00:00Z");
    ZonedDateTime late = ZonedDateTime.parse("2020-12-31T00:00:00Z");
    // The first five calls get null or empty input and add no clause, as the expected JSON shows.
    BoolBuilder bool = new BoolBuilder()
        .filterTerm("none", (Object) null)
        .mustMatch("none", (Object) null)
        .filterTerm("none", (Collection<?>) null)
        .shouldMatch("none", List.of())
        .mustQueryString(null)
        .filterTerm("status", List.of(1, 2))
        .mustTerm("tag", List.of("a", "b"))
        .shouldTerm("tag", List.of("c"))
        .filterMatch("title", List.of("red", "apple"))
        .mustMatch("body", List.of("x", "y"))
        .shouldMatch("body", List.of("z"))
        .filterRange("created", late, early)
        .filterRange("updated", null, late)
        .mustNotExist("deleted")
        .termsOrMissing("color", List.of("blue"));

    // A term list stays one terms clause, while each value in a match list becomes its own match
    // clause. filterRange takes the upper bound first, writes dates as epoch milliseconds
    // (1577836800000 is 2020-01-01T00:00:00Z) and drops a null bound.
    String expected = "{'query':{'bool':{"
        + "'filter':[{'terms':{'status':[1,2]}},{'match':{'title':'red'}},{'match':{'title':'apple'}},"
        + "{'range':{'created':{'gte':1577836800000,'lte':1609372800000}}},{'range':{'updated':{'lte':1609372800000}}},"
        + "{'bool':{'should':[{'terms':{'color':['blue']}},{'bool':{'must_not':[{'exists':{'field':'color'}}]}}]}}],"
        + "'must':[{'terms':{'tag':['a','b']}},{'match':{'body':'x'}},{'match':{'body':'y'}}],"
        + "'should':[{'terms':{'tag':['c']}},{'match':{'body':'z'}}],"
        + "'must_not':[{'exists':{'field':'deleted'}}]}}}";
    // Both sides are parsed into trees, so spacing and key order don't matter, but the order of
    // clauses within each array does.
    assertEquals(AbstractElasticSearchSearchEngine.objectMapper.readTree(expected.replace('\'', '"')),
        AbstractElasticSearchSearchEngine.objectMapper.readTree(engine.serialize(new Query(bool))));
  }
}
