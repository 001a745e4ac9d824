/*
 * Lets JavaScript in a WebView record statistics events through window.prompt. Each constructor
 * turns JavaScript on and installs a chrome client. That client takes prompts whose message is
 * "ekv" or "event", parses the default value as JSON and passes it to
 * ZalsalinClickAgent.onEventDuration with the stored context. Other prompts and the other
 * overridden callbacks go to a wrapped client, which is either the one supplied or a plain
 * WebChromeClient.
 */
package com.zalsalin.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalsalin.common.AppLogger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ZalsalinAgentJsInterface {
	
	private Context context;
	
	public ZalsalinAgentJsInterface(Context context, WebView webView, WebChromeClient webChromeClient) {
		this.context = context;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new AgentWebChromeClient(webChromeClient));
	}
	
	public ZalsalinAgentJsInterface(Context context, WebView webView) {
		this.context = context;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new AgentWebChromeClient(null));
	}
	
	final class AgentWebChromeClient extends WebChromeClient{
		
		WebChromeClient webClient = null;
		
		private final String EKV = "ekv";
		private final String EVENT = "event";

		/**
		 * A null argument is replaced by a default WebChromeClient so that every forwarding
		 * override can call webClient without a null check.
		 */
		public AgentWebChromeClient(WebChromeClient webChromeClient) {
			if(webChromeClient == null){
				this.webClient = new WebChromeClient();
			}else{
				this.webClient = webChromeClient;
			}
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {

			// For "ekv", tag and duration are removed from the JSON first so that only the
			// remaining keys become string entries in the map; for example
			// {"tag":"buy","duration":30,"item":"a"} gives tag buy, duration 30 and the map
			// {item=a}.
			if (EKV.equals(message)) {
				
				try {
					JSONObject json = new JSONObject(defaultValue);
					HashMap<String,String> map = new HashMap<String,String>();
					String tag = (String) json.remove("tag");
					// A missing or null duration gives 0; a present value is cast to Integer, so a
					// non-integer number throws and ends in the catch below.
					int duration = json.isNull("duration")?0:(Integer)json.remove("duration");
					
					for(Iterator<String> ite=json.keys();ite.hasNext();){
						String key = ite.next();
						String value = json.getString(key);
						map.put(key, value);
					}
					
					// The event is sent only when there is at least one extra key and the tag is
					// not empty; otherwise only an error is logged.
					if(map.size() > 0 && !TextUtils.isEmpty(tag)){
						ZalsalinClickAgent.onEventDuration(context, tag, map, duration);
					}else{
						AppLogger.e("invalid params in js.onEkv");
					}
					
				} catch (Exception e) {
					AppLogger.e(e.getMessage());
				}
			} else if(EVENT.equals(message)){
				
				try {
					JSONObject jo = new JSONObject(defaultValue);
					String tag = jo.optString("tag");
					String label = jo.optString("label");
					// optString and optInt give an empty string and 0 for missing keys, so this
					// branch forwards the event even when tag or duration is absent.
					int duration = jo.optInt("duration");
					ZalsalinClickAgent.onEventDuration(context, tag, label, duration);
				} catch (Exception e) {
					AppLogger.e(e.getMessage());
				}
			} else {
				// Other prompts return the wrapped client's answer and skip the confirm below, so
				// that client handles the result.
				return webClient.onJsPrompt(view, url, message, defaultValue, result);
			}
			
			// Both handled branches, including ones whose JSON failed to parse, confirm the prompt
			// and return true, so the page's prompt call completes without a dialog.
			result.confirm();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			// This and the remaining overrides only forward to the wrapped client, so its handling
			// of windows, dialogs, progress, icons, titles and focus stays in effect.
			webClient.onCloseWindow(window);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			return webClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return webClient.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			return webClient.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return webClient.onJsConfirm(view, url, message, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			webClient.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			webClient.onReceivedIcon(view, icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			webClient.onReceivedTitle(view, title);
		}

		@Override
		public void onRequestFocus(WebView view) {
			webClient.onRequestFocus(view);
		}
	}
	
}
