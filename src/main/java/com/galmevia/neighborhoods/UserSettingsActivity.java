/*
 * A web view of the user-settings edit page that closes itself once the site moves to a people
 * page. The activity then returns RESULT_SETTINGS_SAVED to its caller. Any other URL goes to the
 * base class's handling.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.webkit.WebView;

import com.galmevia.neighborhoods.network.request.Constants;

import java.util.regex.Pattern;

public class UserSettingsActivity  extends GalmeViaWebViewActivity 
{
	public static final int RESULT_SETTINGS_SAVED = 2;

	private static final Pattern PATTERN_ME_PAGE = 
			Pattern.compile("^http://[^\\.]+\\.walkscore\\.com/people/.*$");

	@Override
	protected boolean handleUrlLoading(WebView view, String url)
	{
		boolean handled = true;
		
		if(PATTERN_ME_PAGE.matcher(url).matches())
		{
			// User saved settings so back out
			Intent intent = new Intent();
			setResult(RESULT_SETTINGS_SAVED, intent);
			finish();
		}
		else {
			handled = super.handleUrlLoading(view, url);
		}
		
		return handled;
	}
	
	@Override
	protected String getUrl() 
	{
		return Constants.makeEditUserSettingsUrl();
	}
}
