/*
 * A plain stand-in for the mobile-ads SDK's AdRequest (no network, no UI): an empty request.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
