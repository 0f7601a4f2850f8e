package com.zalvono.search.client.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of an ES bulk body, in order: each action line, such as new JSON("index", bulkItem),
 * followed by its document where the action takes one.
 */
public class BulkRequest {
  /**
   * Each document must directly follow its action line. A delete line takes no document.
   */
  public List<Object> requests = new ArrayList<>();
}
