/*
 * Search request body holding the query with optional from/size paging and sort; null fields are
 * left out by the engine's objectMapper.
 */
package com.zalvono.search.client.domain;

import com.zalvono.search.client.domain.request.JSON;

import java.util.List;

public class Query implements ElasticRequest {
  public Integer from;

  public Object query;

  public Integer size;

  public List<JSON> sort;

  public Query() {
  }

  public Query(Object query, Integer from, Integer size) {
    this.query = query;
    this.from = from;
    this.size = size;
  }

  public Query(Object query) {
    this.query = query;
  }
}
