/*
 * Runs on an IntentService worker thread and polls a notification web service for one child every
 * two seconds until stopNotification sets a static flag shared by every instance. Each poll sends
 * the child id from the intent and a request name that is written to StorageManager and read back.
 * A successful reply whose "data" is an array is stored raw in StorageManager under that request
 * name and child.
 */
package com.evvalor.playablo.tasks;

import android.app.IntentService;
import android.content.Intent;

import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.MainThread;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundNotificationFetcher extends IntentService {

	private static final int UPDATE_INTERVAL = 2000; // 2 Seconds
	private static Boolean STOP_NOTIFICATION = false;
	private String parentId;
	String childId;

	public BackgroundNotificationFetcher() {
		this("notificationFetcher");

	}

	public BackgroundNotificationFetcher(String name) {
		super(name);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Clears the flag so that an earlier stop call does not end this new polling loop at once.
		synchronized (STOP_NOTIFICATION) {
			STOP_NOTIFICATION = false;
			}
			 childId = intent.getStringExtra("childId");
			// Parent UserID
			parentId = StorageManager.getInstance(getApplicationContext()).getCurrentParentId();

			// Request_Name
			StorageManager.getInstance(getApplicationContext()).setNotificationRequestName("Child");
			// The name is written and then read straight back, so the loop sends whatever
			// StorageManager returns for "Child".
			String notification_request_name = StorageManager.getInstance(getApplicationContext()).getNotificationRequestName();	
		
			synchronized (STOP_NOTIFICATION) {
				// The flag is tested before each poll, so a stop takes effect after the poll and
				// sleep already in progress.
				while (!STOP_NOTIFICATION) {

					getNotification(childId, notification_request_name);
					try {
						// An interrupt is only logged, so the loop keeps polling until the flag is
						// set.
						Thread.sleep(UPDATE_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
	

	}

	public static synchronized void stopNotification() {

		STOP_NOTIFICATION = true;
	}

	private void getNotification(String child_id, String request_name) {

		RequestJsonCreator requestJsonCreator = new RequestJsonCreator(getApplicationContext());
		JSONObject notification_json = requestJsonCreator.createNotificationJson(child_id,
				request_name);
		InputStream notification_stream = WebServiceHandler.getNotification(getApplicationContext(),	notification_json);

		if (notification_stream != null) {
			String str_response_notification = StringUtils
					.convertStreamToString(notification_stream);

			try {

				JSONObject json_object_notification = new JSONObject(
						str_response_notification);
				if (WebServiceUtils.isSuccess(json_object_notification)) {

					// Notification Handling.
					JSONArray jsonArray_Notification = json_object_notification.getJSONArray("data");
					// Reached only after isSuccess passes. getJSONArray throws if "data" is
					// missing or not an array, and the catch below logs that without storing
					// anything.
					if (jsonArray_Notification != null) {
						// Storing Notification Response
						StorageManager.getInstance(getApplicationContext()).storeNotificationJson(request_name,child_id,str_response_notification);

						if (jsonArray_Notification.length()>0)
						{
							MainThread.runOnUIThread(new Runnable() {
								public void run() {
								}
							});
						}
					}	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
