/*
 * Deletes and refills the example index through the engine's helpers, then reads the search
 * response into SearchResponse. main closes the client when run returns.
 */
package com.zalvono.search;

import com.zalvono.search.client.domain.BoolBuilder;
import com.zalvono.search.client.domain.BulkItem;
import com.zalvono.search.client.domain.BulkRequest;
import com.zalvono.search.client.domain.Hits;
import com.zalvono.search.client.domain.Query;
import com.zalvono.search.client.domain.request.JSON;

import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;

/**
 * Indexes three documents into the index "example" and prints those that a bool query finds. The
 * first argument is the ES URL, http://localhost:9200 by default.
 */
public class Example extends AbstractElasticSearchSearchEngine {
  private final RestClient client;

  public Example(RestClient client) {
    this.client = client;
  }

  public static class SearchResponse {
    public Hits hits;
  }

  public static void main(String[] args) throws Exception {
    try (RestClient client = RestClient.builder(HttpHost.create(args.length > 0 ? args[0] : "http://localhost:9200")).build()) {
      new Example(client).run();
    }
  }

  @Override
  protected RestClient getClient() {
    return client;
  }

  @Override
  protected String getIndexName() {
    return "example";
  }

  private void run() {
    // Ignoring 404 lets the first run start with no index to delete.
    requestIgnoreCodes("DELETE", "/%s", 404);

    BulkRequest bulk = new BulkRequest();
    String[][] books = {{"1", "Dune", "fiction"}, {"2", "Cosmos", "science"}, {"3", "Foundation", "fiction"}};
    for (String[] book : books) {
      bulk.requests.add(new JSON("index", new BulkItem(book[0])));
      bulk.requests.add(Map.of("title", book[1], "genre", book[2]));
    }
    // refresh=true makes the three books searchable at once, so the search below finds them.
    bulkRequest("POST", "/%s/_doc/_bulk?refresh=true", bulk);

    // genre.keyword is the exact-value subfield that ES dynamic mapping adds to text fields. The
    // term therefore matches the whole value fiction, which gives Dune and Foundation, a total of
    // 2.
    BoolBuilder bool = new BoolBuilder().filterTerm("genre.keyword", "fiction");
    Hits hits = deserialize(request("POST", "/%s/_search", new Query(bool, 0, 10)), SearchResponse.class).hits;
    System.out.println("total: " + hits.total);
    // _source prints as the document's JSON text.
    hits.hits.forEach(hit -> System.out.println(hit._id + " " + hit._source));
  }
}
