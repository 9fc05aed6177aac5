/*
 * Queries every phone-number row of the contacts provider and hands Lua a JSON array, so a person
 * with two numbers appears twice.
 */
package com.lanveria.extension;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.made.AppActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the phone's contacts for Lua.
 */
public class Contacts {

	/**
	 * Lua's event gets a JSON array of {"name","phone"}, one per phone number.
	 */
	public void execute(String event) {
		JSONArray contacts = new JSONArray();
		Cursor cursor = AppActivity.mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		// A null cursor still sends "[]" to the event; a JSONException stops the loop, and the
		// rows collected so far are sent.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					JSONObject contact = new JSONObject();
					// Indexes 0 and 1 follow the projection order above: name, then number.
					contact.put("name", cursor.getString(0));
					contact.put("phone", cursor.getString(1));
					contacts.put(contact);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		HandlerManager.getHandlerManager().luaCallEvent(event, contacts.toString());
	}
}
