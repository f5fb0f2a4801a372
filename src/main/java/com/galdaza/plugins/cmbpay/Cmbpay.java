/*
 * Cordova plugin whose "payment" action opens CmbPayActivity with the pay_info URL, adding
 * form-encoded post data when a type is given, and then reports that activity's result back to
 * JavaScript. The callback is kept in a static field so onActivityResult can answer the same call,
 * and each newer payment call replaces it.
 */
package com.galdaza.plugins.cmbpay;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cmbpay extends CordovaPlugin {

	public static CallbackContext cbContext = null;

	private static final String LOG_TAG = Cmbpay.class.getSimpleName();

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		LOG.d(LOG_TAG, "Cmbpay#execute");

		if("payment".equalsIgnoreCase(action)) {
			LOG.d(LOG_TAG, "Cmbpay#payment.start");

			// A kept NO_RESULT is sent first so the callback stays open for the result or for
			// errors sent later.
			cbContext = callbackContext;
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);

			// Each validation error keeps the callback open and returns false.
			if(args.length() != 1) {
				LOG.e(LOG_TAG, "args is empty", new NullPointerException());
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, "args is empty");
				result.setKeepCallback(true);
				cbContext.sendPluginResult(result);
				return false;
			}

			JSONObject jsonObj = args.getJSONObject(0);
			// When pay_info is missing, getString throws a JSONException out of execute, so the
			// check below only catches an empty value.
			String payInfo = jsonObj.getString("pay_info");
			String type =null;
			// A missing type leaves null, which leads to the branch that sends an empty type.
			try {
				type = jsonObj.getString("type");
			} catch (Exception e) {
			}
			if(payInfo==null || "".equals(payInfo)) {
				LOG.e(LOG_TAG, "pay_info is empty", new NullPointerException());
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, "pay_info is empty");
				result.setKeepCallback(true);
				cbContext.sendPluginResult(result);
				return false;
			}

			try {
				Intent intent = new Intent().setClass(cordova.getActivity(), CmbPayActivity.class);
				intent.putExtra("url", payInfo);
				if(!"".equals(type) && type!=null){
					try {
						String postData = jsonObj.getString("postData");
						// The post data is encoded as UTF-8 bytes through a StringEntity before
						// being put on the intent.
						StringEntity se = new StringEntity(postData, "UTF-8");
						se.setContentType("application/x-www-form-urlencoded");
						byte[] array = EntityUtils.toByteArray(se);
						intent.putExtra("postData",array);
						intent.putExtra("type", type);
					} catch (Exception e) {
						LOG.e(LOG_TAG, "post error", new NullPointerException());
						PluginResult result = new PluginResult(PluginResult.Status.ERROR, "post error");
						result.setKeepCallback(true);
						cbContext.sendPluginResult(result);
						return false;
					}
				}else{
					intent.putExtra("type", "");
				}
				cordova.startActivityForResult(this, intent,1);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			LOG.d(LOG_TAG, "Cmbpay#payment.end");
		}
		// Also reached for actions other than "payment", which do nothing.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// requestCode is not checked. RESULT_OK with returnCode "0" resolves with the JSON string
		// {"resultCode":"0"}, any other returnCode fails with that code, and every other result
		// code fails with "cancel".
		switch (resultCode) {
			case Activity.RESULT_OK:
				String retCode = intent.getExtras().getString("returnCode");
				JSONObject json = new JSONObject();
				if ("0".equals(retCode)) {
					try {
						json.put("resultCode", retCode);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, json.toString());
					result.setKeepCallback(true);
					cbContext.sendPluginResult(result);
				} else {
					cbContext.error(retCode);
				}
				break;
			default:
				cbContext.error("cancel");
		}
	}
}
