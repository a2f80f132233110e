/*
 * Maps field names to raw bytes, used here for the avatar file part of multipart uploads.
 */
package com.renravia.worldwalking.api;

import java.util.HashMap;

public class RequestParamsByteArray extends HashMap<String, byte[]> {
}
