package com.pelvaro.work.util.httputilities;

import org.apache.http.HttpEntity;

/**
 * Unzips a gzip-encoded response body as it is read (the HTTP client library's own wrapper).
 */
public class GzipDecompressingEntity extends org.apache.http.client.entity.GzipDecompressingEntity {
    public GzipDecompressingEntity(HttpEntity entity) {
        super(entity);
    }
}
