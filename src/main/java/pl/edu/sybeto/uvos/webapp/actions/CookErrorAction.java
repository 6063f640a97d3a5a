/*
 * Turns a throwable into a map of message, class name and stack trace taken from the deepest cause
 * in its chain; a null throwable yields fixed placeholder values instead.
 */
package pl.edu.sybeto.uvos.webapp.actions;

import java.util.HashMap;
import java.util.Map;

public class CookErrorAction {
	public Map<String,Object> cook(Throwable e) {
		Map<String,Object> map = new HashMap<String,Object>();
		Throwable root;
		if (e != null) {
			root = e;
			while (root.getCause() != null) {
				root = root.getCause();
			}
			map.put("message", root.getMessage());
			map.put("exception", root.getClass().getName());
			map.put("trace", root.getStackTrace());
		} else {
			map.put("message", "Unknown error occurred, please inform the administrator.");
			map.put("exception", "?");
			map.put("trace", new String[] {"?"});
		}
		return map;
	}
}
