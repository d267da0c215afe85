package com.atlassian.meerkat.lib.utils;

/**
 * Tells ClientResponse.body how to read a reply's body.
 */
public interface BodyExtractor {
}
