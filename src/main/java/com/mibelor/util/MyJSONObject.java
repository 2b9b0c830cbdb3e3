/*
 * A JSONObject built from JSON text; parsing and JSONException come unchanged from org.json.
 */
package com.mibelor.util;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJSONObject extends JSONObject {

	public MyJSONObject(String json) throws JSONException {
		super(json);
	}
}
