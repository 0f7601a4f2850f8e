/*
 * Runs the engine's request, requestIgnoreCodes, bulkRequest and deserialize against a real node
 * that starts once per class on a free port, through one client shared by all tests. deleteIndex
 * drops the index before each test and ignores the 404 when it is absent, so each test starts
 * empty. The tests expect each %s in a path to become getIndexName().
 */
package com.zalvono.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalvono.search.client.domain.BoolBuilder;
import com.zalvono.search.client.domain.BulkItem;
import com.zalvono.search.client.domain.BulkRequest;
import com.zalvono.search.client.domain.Hits;
import com.zalvono.search.client.domain.Query;
import com.zalvono.search.client.domain.request.JSON;
import elasticsearch.ElasticsearchServer;

import java.net.ServerSocket;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

/**
 * Runs the engine, as a caller's subclass, against the in-process ES stand-in.
 */
public class AbstractElasticSearchSearchEngineTest extends AbstractElasticSearchSearchEngine {
  private static Node node;

  private static RestClient server;

  /**
   * JUnit creates a new instance for each test, so this field starts as the shared client every
   * time, even after failures() has changed it.
   */
  private RestClient client = server;

  public static class SearchResponse {
    public Hits hits;
  }

  @BeforeClass
  public static void startServer() throws Exception {
    int port = freePort();
    node = ElasticsearchServer.start(port);
    server = RestClient.builder(new HttpHost("localhost", port)).build();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.close();
    node.close();
  }

  @Before
  public void deleteIndex() {
    requestIgnoreCodes("DELETE", "/%s", 404);
  }

  @Override
  protected RestClient getClient() {
    return client;
  }

  @Override
  protected String getIndexName() {
    return "engine-test";
  }

  @Test
  public void search() {
    BulkRequest bulk = new BulkRequest();
    String[] documents = {
        "{'title':'red apple','created':'2020-03-01T00:00:00Z','tag':'a'}",
        "{'title':'red pear','created':'2020-03-01T00:00:00Z'}",
        "{'title':'red plum','created':'2020-03-01T00:00:00Z','tag':'b'}",
        "{'title':'red fig','created':'2021-03-01T00:00:00Z','tag':'a'}",
        "{'title':'green apple','created':'2020-03-01T00:00:00Z','tag':'a'}"
    };
    for (int i = 0; i < documents.length; i++) {
      bulk.requests.add(new JSON("index", new BulkItem(String.valueOf(i + 1))));
      bulk.requests.add(json(documents[i]));
    }
    // refresh=true makes the documents searchable before the query below runs.
    bulkRequest("POST", "/%s/_doc/_bulk?refresh=true", bulk);

    // The range takes its upper bound before its lower, so created must fall in 2020, and the tag
    // must be a or missing. Tracing the five documents: 1 and 2 pass, 3 has tag b, 4 was created
    // in 2021 and 5 does not match red.
    BoolBuilder bool = new BoolBuilder()
        .filterRange("created", ZonedDateTime.parse("2020-12-31T00:00:00Z"), ZonedDateTime.parse("2020-01-01T00:00:00Z"))
        .termsOrMissing("tag.keyword", List.of("a"))
        .mustMatch("title", "red");
    Hits hits = deserialize(request("POST", "/%s/_search?search_type=dfs_query_then_fetch", new Query(bool, 0, 10)), SearchResponse.class).hits;

    assertEquals(Long.valueOf(2), hits.total);
    assertEquals(Set.of("1", "2"), hits.hits.stream().map(hit -> hit._id).collect(Collectors.toSet()));
    Hits.Hit pear = hits.hits.stream().filter(hit -> hit._id.equals("2")).findFirst().get();
    // The test expects _source as the document's compact JSON text, so it equals the source string
    // once its single quotes become double quotes.
    assertEquals(documents[1].replace('\'', '"'), pear._source);
  }

  @Test
  public void bulk() {
    BulkItem kept = new BulkItem("kept");
    BulkItem removed = new BulkItem(UUID.randomUUID());
    BulkRequest bulk = new BulkRequest();
    for (BulkItem item : List.of(kept, removed)) {
      // The bulk path below names no index, so each item carries its own _index and _type.
      item._index = getIndexName();
      item._type = "_doc";
      bulk.requests.add(new JSON("index", item));
      bulk.requests.add(Map.of("name", item._id));
    }
    // A delete action takes no document line, so it stands alone after both index pairs and
    // removes the document indexed earlier in the same bulk.
    bulk.requests.add(new JSON("delete", removed));

    JsonNode result = deserializeToJsonNode(bulkRequest("POST", "/_bulk?refresh=true", bulk));

    assertFalse(result.toString(), result.get("errors").asBoolean());
    assertEquals("kept", deserializeToJsonNode(request("GET", "/%s/_doc/kept")).at("/_source/name").asText());
    assertEquals(404, requestIgnoreCodes("GET", "/%s/_doc/" + removed._id, 404).getStatusLine().getStatusCode());
    // refresh=true on the bulk call lets _count see the writes and the delete, which leaves one
    // document.
    assertEquals(1, deserializeToJsonNode(request("GET", "/%s/_count")).get("count").asInt());
  }

  @Test
  public void rawAndBodyLessRequests() {
    request("PUT", "/%s/_doc/1?refresh=true", new NStringEntity("{\"name\":\"raw\"}", ContentType.APPLICATION_JSON));

    JsonNode document = deserializeToJsonNode(request("GET", "/%s/_doc/1"));
    assertEquals("engine-test", document.get("_index").asText());
    assertEquals("raw", document.at("/_source/name").asText());
  }

  @Test
  public void ignoredStatusCodes() {
    // 404 is among the ignored codes, so the response is returned instead of thrown.
    assertEquals(404, requestIgnoreCodes("GET", "/%s/_doc/1", 400, 404).getStatusLine().getStatusCode());

    // With only 400 ignored, or nothing ignored, the 404 for the missing document must throw with
    // the status code, the response and the status code and reason phrase as message arguments.
    for (int[] codes : new int[][]{{400}, {}}) {
      try {
        requestIgnoreCodes("GET", "/%s/_doc/1", codes);
        fail("404 is not ignored");
      } catch (SearchEngineRequestFailedException e) {
        assertEquals(404, e.statusCode);
        assertEquals(404, e.response.getStatusLine().getStatusCode());
        assertArrayEquals(new Object[]{404, "Not Found"}, e.args);
      }
    }
  }

  @Test
  public void failures() throws Exception {
    // With no client, every entry point must throw, whether or not it sends a body.
    client = null;
    List<ThrowingRunnable> calls = List.of(
        () -> request("GET", "/%s"),
        () -> request("PUT", "/%s", new NStringEntity("{}", ContentType.APPLICATION_JSON)),
        () -> request("POST", "/%s/_search", new Query()),
        () -> requestIgnoreCodes("GET", "/%s", 404),
        () -> bulkRequest("POST", "/%s/_bulk", new BulkRequest()));
    for (ThrowingRunnable call : calls) {
      assertThrows(SearchEngineNotConfiguredException.class, call);
    }

    // Nothing listens on a port that freePort has just released, so the connection fails; the try
    // closes that client afterwards.
    try (RestClient closed = RestClient.builder(new HttpHost("localhost", freePort())).build()) {
      client = closed;
      assertThrows(SearchEngineUnavailableException.class, () -> request("GET", "/%s"));
    }

    client = server;
    // _cat/health answers in plain text rather than JSON, so reading it as a Map must fail.
    Response text = request("GET", "/_cat/health");
    assertThrows(SearchEngineResponseException.class, () -> deserialize(text, Map.class));
  }

  private static int freePort() throws Exception {
    // Port 0 lets the OS choose a free port, and the socket closes on return so the node can bind
    // that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static JsonNode json(String text) {
    try {
      // Allows single quotes inside Java strings, and wraps the checked parse exception so callers
      // need no throws clause.
      return objectMapper.readTree(text.replace('\'', '"'));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
