package com.zalvono.search.client.domain;

/**
 * Marks a POJO that is serialized as the body of an ES request.
 */
public interface ElasticRequest {
}
