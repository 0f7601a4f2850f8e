/*
 * Maps the hits section of an Elasticsearch search response: matched documents, the highest score
 * and the total count.
 */
package com.zalvono.search.client.domain;

import java.util.List;

public class Hits {
  public List<Hit> hits;

  public Float max_score;

  public Long total;

  public static class Hit {
    public String _id;

    public String _index;

    public Float _score;

    public String _source;

    public String _type;
  }
}
