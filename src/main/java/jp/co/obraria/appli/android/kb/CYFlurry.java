/*
 * Static wrappers that pass an app context, an api key, event ids and key-value parameter maps on
 * to calls of the class a. onStart stores the context in a static field only when it is non-null;
 * otherwise it makes no calls at all.
 */
package jp.co.obraria.appli.android.kb;

import android.content.Context;
import android.util.Log;

import com.b.a.a;

import java.util.HashMap;
import java.util.Map;

public class CYFlurry {
	private static Context context = null;
	
	public static void onStart(Context appContext, String apiKey) {
		if (appContext != null) {
			context = appContext;
			a.a();
			
			a.a(context, apiKey);
			a.a(context);
		}
	}
	
	public static void onStop(Context appContext) {
		a.b(appContext);
	}
	
	public static void sendEvent(String eventID, String[] params) {
		// params structure = key,value,key,value
		Map<String,String> parameters = new HashMap<String,String>();
		// params holds key,value pairs, so its length must be even; with an odd length, params[i +
		// 1] throws ArrayIndexOutOfBoundsException. For example, {"level","3","mode","easy"} gives
		// two entries, and a repeated key keeps the later value.
		for (int i = 0, len = params.length; i < len; i += 2) {
			parameters.put(params[i], params[i + 1]);
			Log.w("CYFlurry", params[i] + " : " + params[i + 1]);
		}
		Log.w("CYFlurry", "Result " + a.a(eventID, parameters).toString());
	}
	
	public static void sendEventEnd(String eventID) {
		a.b(eventID);
	}
	
	public static void sendEventWithDuration(String eventID) {
		a.a(eventID);
	}
} // CYFlurry
