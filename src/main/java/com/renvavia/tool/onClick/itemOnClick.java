/*
 * Static helpers that keep no state between calls, so they can be called from any screen in any
 * order.
 */
package com.renvavia.tool.onClick;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Helpers shared by the screens: cutting text out of a page and checking for a VPN.
 */
public class itemOnClick {
	
	/**
	 * The text between the first start and the next end after it, both left out. Gives an empty
	 * string when either marker is missing; a null text throws NullPointerException.
	 */
	public static String JieQu(Context context, String text, String start, String end) {
		int from = text.indexOf(start);
		if (from < 0) {
			return "";
		}
		from += start.length();
		// The search for end begins after the start marker, so an end that comes earlier is
		// skipped: in "</b>a<b>b" the leading </b> is passed over, and with no later </b> the
		// result is empty.
		int to = text.indexOf(end, from);
		if (to < 0) {
			return "";
		}
		return text.substring(from, to);
	}
	
	/**
	 * True while the active network is a VPN.
	 */
	public static boolean isVPNConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
		// A null capabilities object, as for a network that is unknown or already gone, counts as
		// no VPN.
		return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
	}
}
