// Stand-in for the com.http RequestParams class, written for this app.
package com.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form fields and upload files of one POST. */
public class RequestParams {
	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Map<String, File> files = new LinkedHashMap<String, File>();

	public void put(String key, String value) {
		fields.put(key, value);
	}

	/** A file makes the request a multipart upload. */
	public void put(String key, File file) {
		files.put(key, file);
	}
}
