/*
 * Requests a nonce for a post action from a JSON endpoint and records it both in public fields and
 * in UserPrefs. The result arrives later on the Volley response listener, so the fields change
 * only after fetchNonce has returned. When status is "error", the error field is set; otherwise
 * the method field decides which of the create, update or delete nonces is replaced.
 */
package com.sytanix.app.session;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sytanix.app.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class PostNonceClient
{
	public String status;
	public String error;
	public String method;
	public String createNonce = "sgds";
	public String updateNonce = "sdns";
	public String deleteNonce = "sdns";
	public Context context;
	UserPrefs userPrefs;

	public PostNonceClient(Context context)
	{
		this.context = context;
		userPrefs = new UserPrefs(context);
	}

	public void fetchNonce(String url)
	{
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject jsonObject)
					{
						try
						{
							// Parsing json object response
							status = jsonObject.getString("status");
							// A method other than the three handled leaves every nonce unchanged.
							// A missing key throws JSONException, which stops parsing where it
							// occurred and is only logged.
							if (status.equals("error"))
							{
								error = jsonObject.getString("error");
							}
							else
							{
								method = jsonObject.getString("method");
								if (method.equals("create_post"))
								{
									createNonce = jsonObject.getString("nonce");
									Log.d("nonce create", createNonce);
									userPrefs.setPostCreateNonce(createNonce);
								}
								else if (method.equals("update_post"))
								{
									updateNonce = jsonObject.getString("nonce");
									Log.d("nonce update", updateNonce);
									userPrefs.setPostUpdateNonce(updateNonce);
								}
								else if (method.equals("delete_post"))
								{
									deleteNonce = jsonObject.getString("nonce");
									Log.d("nonce delete", deleteNonce);
									userPrefs.setPostDeleteNonce(deleteNonce);
								}
							}

						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError volleyError)
					{
						// Network or HTTP failures are only logged through VolleyLog; status,
						// error and the nonces keep their previous values.
						VolleyLog.d("Tag", "Error: " + volleyError.getMessage());
					}
				});
		VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjReq);
	}
}
