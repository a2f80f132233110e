/*
 * String-to-string request parameter map; putting a key again replaces its earlier value.
 */
package com.renravia.worldwalking.api;

import java.util.HashMap;

public class RequestParams extends HashMap<String, String> {
}
