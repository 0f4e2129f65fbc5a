/*
 * Fetches the user's activity feed for a given number of days and turns the JSON reply into a list
 * of Activity records. execute posts the day count, handleResponse parses the reply into a new
 * list, and getActivities returns that list.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTask extends com.melvarex.games.minhato.api.request.ApiRequest {
	
	private int days;
	/**
	 * Null until a 200 reply with a non-failure body arrives. It is then a new list, which stays
	 * empty when the body is null or starts with "None".
	 */
	private ArrayList<Activity> activities;
	
	public class Activity {
		public int id;
		public Date timestamp;
		public int userId;
		public String message;
	}

	public ActivityTask(int days) {
		this.days = days;
	}
	
	public ArrayList<Activity> getActivities() {
		return activities;
	}

	@Override
	protected boolean handleResponse(ApiRequest response) {
		try {
			if (response.getStatusCode() == 200) {
				if (!isFailure(response.getBody())) {
					// Reply timestamps are read as UTC in the pattern "yyyy-MM-dd HH:mm:ss", for
					// example "2020-01-02 03:04:05".
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

					activities = new ArrayList<>();
					if (response.getBody() != null && !response.getBody().startsWith("None")) {
						JSONArray json;
						json = new JSONArray(response.getBody());
						for (int i = 0; i < json.length(); i++) {
							JSONObject obj = json.getJSONObject(i);
							Activity activity = new Activity();
							activity.id = obj.getInt("id");
							// A malformed "ts" (ParseException) or a missing key (JSONException)
							// ends the loop early. Entries already added stay in the list, and the
							// method returns false.
							activity.timestamp = sdf.parse(obj.getString("ts"));
							activity.userId = obj.getInt("userid");
							activity.message = obj.getString("message");

							activities.add(activity);
						}
					}
				}
				// A 200 reply counts as handled even when isFailure rejects the body; activities
				// then keeps its previous value.
				return true;
			}
			else
				return false;
		} catch (JSONException e) {
			return false;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean execute() {
		ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/user/activity");
		request.addParam("days", Integer.toString(days));
		return send(request, ApiRequest.Method.POST);
	}

}
