/*
 * Stand-in for an Elasticsearch 6 server, which no registry here serves as a program: it starts a
 * real Elasticsearch 6.8.23 node from the server jars in this JVM, listening on 127.0.0.1 only,
 * with its data under target/. The tests start it on a free port; main serves until Ctrl-C.
 */
package elasticsearch;

import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchServer {
  public static Node start(int port) throws Exception {
    Settings settings = Settings.builder()
        .put("path.home", "target/elasticsearch-" + port)
        .put("http.port", port)
        .put("network.host", "127.0.0.1")
        .put("transport.type", "netty4")
        .put("http.type", "netty4")
        .put("discovery.type", "single-node")
        .put("cluster.routing.allocation.disk.threshold_enabled", false)
        .build();
    // The override leaves the node name unregistered with logging, unlike Node's own method, which
    // sets it.
    Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class), true) {
      @Override
      protected void registerDerivedNodeNameWithLogger(String nodeName) {
      }
    };
    return node.start();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
    start(port);
    System.out.println("Elasticsearch stand-in listening on http://localhost:" + port + " (Ctrl-C stops it)");
    // The node's threads are daemons, so block to keep serving.
    Thread.currentThread().join();
  }
}
