/*
 * Stand-in for the stub library's Request, which can't be had here; written from its callers in
 * this project (see README).
 */
package com.atlassian.ta.stub.core;

import java.util.List;
import java.util.Map;

/**
 * What a stub's matcher sees of a request.
 */
public interface Request {

    String getMethod();

    String getPath();

    Map<String, String> getQuery();

    Map<String, List<Object>> getHeaders();
}
