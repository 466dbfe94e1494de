// A small stand-in for the SafeWebViewBridge library's chrome client, written for this project
// (not the library's code). From the time a page is a quarter loaded it injects a JavaScript object named
// injectedName whose functions mirror the injected class's public static methods that take a WebView
// first; each call goes to prompt() as JSON {"method": name, "args": [...]}, and onJsPrompt runs
// the matching Java method (same name and argument count) with the WebView first and returns its result.
package cn.pedant.SafeWebViewBridge;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

public class InjectedChromeClient extends WebChromeClient {
	private static final String TAG = "InjectedChromeClient";
	private static final int INJECT_PROGRESS = 25;

	private final String injectedName;
	private final Class<?> injectedClass;
	private final String script;

	public InjectedChromeClient(String injectedName, Class<?> injectedClass) {
		this.injectedName = injectedName;
		this.injectedClass = injectedClass;
		this.script = buildScript();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// the script leaves an object already on the page alone, so repeating it is harmless
		if (newProgress >= INJECT_PROGRESS) {
			view.loadUrl(script);
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		JSONObject call;
		try {
			call = new JSONObject(message);
		} catch (JSONException e) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		if (!injectedName.equals(call.optString("object"))) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		try {
			JSONArray args = call.optJSONArray("args");
			Object ret = invoke(view, call.getString("method"), args == null ? new JSONArray() : args);
			result.confirm(String.valueOf(ret));
		} catch (Exception e) {
			Log.w(TAG, "Call from the page failed: " + message, e);
			result.cancel();
		}
		return true;
	}

	private Object invoke(WebView view, String name, JSONArray args) throws Exception {
		for (Method method : injectedClass.getDeclaredMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (isBridged(method) && method.getName().equals(name) && types.length == args.length() + 1) {
				Object[] values = new Object[types.length];
				values[0] = view;
				for (int i = 1; i < types.length; i++) {
					values[i] = convert(args.isNull(i - 1) ? null : args.get(i - 1));
				}
				method.setAccessible(true);
				return method.invoke(null, values);
			}
		}
		throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
	}

	/** The app's bridged methods take Strings after the WebView. */
	private static Object convert(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	private static boolean isBridged(Method method) {
		int modifiers = method.getModifiers();
		Class<?>[] types = method.getParameterTypes();
		return Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
				&& types.length > 0 && types[0] == WebView.class;
	}

	/** A script defining window[injectedName] with one function per bridged method name. */
	private String buildScript() {
		Set<String> names = new LinkedHashSet<String>();
		for (Method method : injectedClass.getDeclaredMethods()) {
			if (isBridged(method)) {
				names.add(method.getName());
			}
		}
		StringBuilder js = new StringBuilder("javascript:(function(){if(window.")
				.append(injectedName).append(")return;var o={};");
		for (String name : names) {
			js.append("o.").append(name).append("=function(){return prompt(JSON.stringify({object:'")
					.append(injectedName).append("',method:'").append(name)
					.append("',args:Array.prototype.slice.call(arguments)}));};");
		}
		js.append("window.").append(injectedName).append("=o;})()");
		return js.toString();
	}
}
