package com.zalvono.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zalvono.json.JacksonModule;
import com.zalvono.search.client.domain.BulkRequest;
import com.zalvono.search.client.domain.ElasticRequest;

import java.io.IOException;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// @formatter:off
/**
 * It is possible to change, such as the index etc by overriding the within methods.
 * <pre>
 * {@code
 *  @Override
 *  protected RestClient getClient() {
 *    return "some lazy init getClient call".
 *  }
 *
 *  &#064;Override
 *  protected String getIndexName() {
 *    return "test";
 *  }
 * }
 * </pre>
 *
 */
// @formatter:on
public abstract class AbstractElasticSearchSearchEngine {

  /**
   * Shared by every engine and by the serialize helpers. Null fields are left out of request
   * bodies, beans with no properties serialize instead of failing, and unknown response fields are
   * ignored so extra ES output does not break parsing.
   */
  public static final ObjectMapper objectMapper = new ObjectMapper()
      .setSerializationInclusion(JsonInclude.Include.NON_NULL)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .registerModule(new JacksonModule());

  private static final Logger logger = LoggerFactory.getLogger(AbstractElasticSearchSearchEngine.class);

  /**
   * Sends a bulk request to ES. Each request of the bulk request is serialized as one line of the NDJSON body.
   *
   * @return The HTTP Response
   * @throws SearchEngineRequestFailedException If ES responded with an error.
   * @throws SearchEngineUnavailableException   If there are any IO problems communicating with ES.
   * @throws SearchEngineNotConfiguredException If there is no client.
   */
  protected Response bulkRequest(String method, String endpoint, BulkRequest bulkRequest)
      throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    // Resolved on every call, so a subclass may create the client lazily; a null client means not
    // configured.
    RestClient client = getClient();
    if (client == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      StringBuilder sb = new StringBuilder();
      // Bulk bodies are NDJSON: one JSON document per line, and the last line must also end with a
      // newline or ES rejects the body. An empty request list sends an empty body.
      bulkRequest.requests.forEach(r -> sb.append(serialize(r)).append("\n"));

      // The entity is closed once the request returns or throws; the response does not depend on
      // it.
      try (NStringEntity entity = new NStringEntity(sb.toString(), ContentType.APPLICATION_JSON)) {
        return client.performRequest(method, format(endpoint), Collections.emptyMap(), entity,
            new BasicHeader("Content-Type", "application/x-ndjson"));
      }
    } catch (ResponseException e) {
      // Unlike the other request methods, this failure is not logged here; the caller gets the
      // status code and response on the exception.
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.error("ElasticSearch query request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * The message goes through format, so any %s in it is replaced by the index name, and a stray %
   * can make String.format throw.
   */
  protected void debug(String message) {
    logger.debug(format(message));
  }

  protected void debugJSON(Object object) {
    // Checked first so the object is only serialized when debug output will actually be written.
    if (logger.isDebugEnabled()) {
      try {
        logger.debug(objectMapper.writeValueAsString(object));
      } catch (JsonProcessingException e) {
        throw new SearchEngineUnavailableException(e);
      }
    }
  }

  /**
   * Parse the JSON from the ES response to an object.
   *
   * @param response The response.
   * @param clazz    The result type.
   * @return An object setup with the data from the response.
   */
  protected <T> T deserialize(Response response, Class<T> clazz) throws SearchEngineResponseException {
    try {
      // The response entity stream is read to the end by Jackson; the response body cannot be read
      // a second time.
      return objectMapper.readValue(response.getEntity().getContent(), clazz);
    } catch (IOException e) {
      throw new SearchEngineResponseException(e);
    }
  }

  /**
   * Parse the JSON from the ES response to the JsonNode tree.
   *
   * @param response The response.
   * @return An object setup with the data from the response.
   */
  protected JsonNode deserializeToJsonNode(Response response) throws SearchEngineResponseException {
    try {
      return objectMapper.readTree(response.getEntity().getContent());
    } catch (IOException e) {
      throw new SearchEngineResponseException(e);
    }
  }

  /**
   * Return the RestClient to communicate to ES.
   *
   * @return The RestClient
   */
  protected abstract RestClient getClient();

  /**
   * Substituted for every %s in endpoints and debug messages, for example "/%s/_search" with index
   * "test" becomes "/test/_search".
   */
  protected abstract String getIndexName();

  /**
   * Handles the request to ES.
   * <p>
   * If ES responds with an error the request will fail and a SearchEngineRequestFailedException will be thrown.
   *
   * @return The HTTP Response
   * @throws SearchEngineRequestFailedException
   * @throws SearchEngineUnavailableException
   * @throws SearchEngineNotConfiguredException
   */
  protected Response request(String method, String endpoint, HttpEntity httpEntity)
      throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    RestClient client = getClient();
    if (client == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      // Every ES error status arrives as a ResponseException and becomes
      // SearchEngineRequestFailedException; IO problems become SearchEngineUnavailableException.
      return client.performRequest(method, format(endpoint), Collections.emptyMap(), httpEntity, new BasicHeader("Content-Type", "application/json"));
    } catch (ResponseException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Handles the request to ES with a request POJO that is serialized and passed as the request body.
   * <p>
   * If ES responds with an error the request will fail and a SearchEngineRequestFailedException will be thrown.
   *
   * @return The HTTP Response
   * @throws SearchEngineRequestFailedException
   * @throws SearchEngineUnavailableException
   * @throws SearchEngineNotConfiguredException
   */
  protected Response request(String method, String endpoint, ElasticRequest request)
      throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    try {
      // Serialization happens before the client is looked up, so a bad request body fails as
      // unavailable even when no client is configured.
      HttpEntity entity = new ByteArrayEntity(objectMapper.writeValueAsBytes(request));
      return request(method, endpoint, entity);
    } catch (JsonProcessingException e) {
      logger.debug("ElasticSearch query request failed. Failed to serialize request body", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Handles the request to ES without request body.
   * <p>
   * If ES responds with an error the request will fail and a SearchEngineRequestFailedException will be thrown.
   *
   * @param method   The HTTP method to use.
   * @param endpoint The endpoint of the request.
   * @return The HTTP Response
   * @throws SearchEngineRequestFailedException
   * @throws SearchEngineUnavailableException
   * @throws SearchEngineNotConfiguredException
   */
  protected Response request(String method, String endpoint) throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    RestClient client = getClient();
    if (client == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      return client.performRequest(method, format(endpoint));
    } catch (ResponseException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Handles the request to ES without request body as {@link #request(String, String)} but allows specifying one or more HTTP status
   * codes that should be ignored and not result in an exception. If no status codes are specified this is the same as {@link
   * #request(String, String)}.
   *
   * @param method            The HTTP method to use.
   * @param endpoint          The endpoint of the request.
   * @param ignoreStatusCodes One or more HTTP status codes that should be ignored if reported by ES.
   * @return The HTTP Response
   * @throws SearchEngineRequestFailedException
   * @throws SearchEngineUnavailableException
   * @throws SearchEngineNotConfiguredException
   */
  protected Response requestIgnoreCodes(String method, String endpoint, int... ignoreStatusCodes)
      throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    // Handle wrapping one of the requests in a try-catch and ignoring specified status codes.
    try {
      // Only the no-body request is wrapped; status codes from the other request forms cannot be
      // ignored this way.
      return request(method, endpoint);
    } catch (SearchEngineRequestFailedException e) {
      for (int ignoreCode : ignoreStatusCodes) {
        if (e.statusCode == ignoreCode) {
          // The error response is returned as if it succeeded, so callers must check its status
          // themselves. An empty ignore list always rethrows.
          return e.response;
        }
      }
      throw e;
    }
  }

  /**
   * Helper method to serialize anything into JSON.
   *
   * @param object The object to write out as JSON.
   * @return The JSON string.
   * @throws SearchEngineUnavailableException If the object couldn't be serialized.
   */
  protected String serialize(Object object) {
    try {
      return objectMapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      logger.error("Failed to serialize request object.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * The endpoint is a format pattern: each %s gets the index name, and a literal % must be written
   * as %%.
   */
  private String format(String string) {
    return String.format(string, getIndexName());
  }
}
