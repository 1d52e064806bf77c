package com.pelvaro.work.deliveryservices.storeservice.parser;

/**
 * Receives the manifest of a wrapped (MDX) app once its document has been read.
 */
public interface IManifestParserCallback {
    void onManifestParsed(ManifestMAM manifest);
}
