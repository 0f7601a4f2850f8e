package com.zalvono.search.client.domain;

import java.util.UUID;

/**
 * Action metadata for one bulk line; a null _index or _type is left out when serialized.
 */
public class BulkItem {
  public String _id;

  public String _index;

  public String _type;

  /**
   * Define a Bulk _id as a String.
   */
  public BulkItem(String id) {
    this._id = id;
  }

  /**
   * Define a Bulk _id as a UUID. The UUID will be converted to a String.
   */
  public BulkItem(UUID id) {
    // Throws NullPointerException when the id is null.
    this._id = id.toString();
  }
}
