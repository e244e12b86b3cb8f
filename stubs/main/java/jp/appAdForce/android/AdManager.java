// Stand-in for the ad SDK's conversion manager (jp.appAdForce.android.AdManager), a service
// outside this project that is not rebuilt. It only records each call, in the log and in CALLS.
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdManager {

	/** Every call made, in order, e.g. "sendConversion default" or "sendLtvConversion 2". */
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	public AdManager(Context context) {
	}

	public void sendConversion(String url) {
		record("sendConversion " + url);
	}

	public void sendReengagementConversion(Intent intent) {
		record("sendReengagementConversion " + intent.getAction());
	}

	static void record(String call) {
		Log.i("AdManager", call);
		CALLS.add(call);
	}
}
