/*
 * Sets up app-wide services when the process starts: crash reporting, the constants, a default
 * java.net CookieManager that HTTP connections pick up, the shared AppModel and the analytics
 * tracker. It also copies the login "session" cookie between that in-memory cookie store and a
 * loopj PersistentCookieStore that lasts across restarts. At startup the saved cookie is loaded
 * into memory. storeSessionCookie copies the live session cookie out to disk, and
 * clearSessionCookie removes it from both stores.
 */
package com.galmevia.neighborhoods;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.PersistentCookieStore;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Constants;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class GalmeViaApplication extends Application
{
	private CookieManager cookieManager;
	private PersistentCookieStore persistentCookieStore;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Crashlytics.start(this);
		
		Constants.initialize(this);
		
		cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
		// Must run after the CookieManager is created, because it writes into that manager's
		// store.
		loadFromPersistentCookies();
		
		AppModel.createSharedModel(this);
		
		Analytics.setTracker(this);
	}

	private void loadFromPersistentCookies()
	{
		persistentCookieStore = new PersistentCookieStore(this);
		List<Cookie> pCookies = persistentCookieStore.getCookies();
		// Only the first saved cookie is copied into memory, and any others are ignored. With no
		// saved cookie, startup goes on without a session.
		if (pCookies.size() > 0)
		{
			Cookie c = pCookies.get(0);
			HttpCookie newC = new HttpCookie(c.getName(), c.getValue());
			newC.setVersion(c.getVersion());
			newC.setDomain(c.getDomain());
			newC.setPath(c.getPath());
			// A null URI adds the cookie without tying it to a particular request URI.
			cookieManager.getCookieStore().add(null, newC);
		}
	}
	
	public void storeSessionCookie()
	{
		CookieStore cookieStore = cookieManager.getCookieStore();
		List<HttpCookie> cookies = cookieStore.getCookies();
		
		Util.Log("Storing session cookie.");
		Util.Log("Cookie Store (before): " + cookies.size() + " cookies");
		
		for(HttpCookie cookie : cookies)
		{
			// Matches only a cookie whose domain equals Constants.domain exactly and whose name is
			// "session". The break stops after the first match, so only one cookie is saved.
			if(cookie.getDomain().equals(Constants.domain) && cookie.getName().equals("session"))
			{
				BasicClientCookie newCookie = new BasicClientCookie("session", cookie.getValue());
				newCookie.setVersion(cookie.getVersion());
				newCookie.setDomain(cookie.getDomain());
				newCookie.setPath(cookie.getPath());
				
				Util.Log("Session cookie found.");
				
				persistentCookieStore.addCookie(newCookie);
				
				break;
			}
		}
		
		Util.Log("Cookie Store (after): " + cookies.size() + " cookies");
	}
	
	public void clearSessionCookie()
	{	
		CookieStore cookieStore = cookieManager.getCookieStore();
		List<HttpCookie> cookies = cookieStore.getCookies();
		
		Util.Log("Clearing session cookie.");
		Util.Log("Cookie Store (before): " + cookies.size() + " cookies");
		
		for(HttpCookie cookie : cookies)
		{
			if(cookie.getDomain().equals(Constants.domain) && cookie.getName().equals("session"))
			{
				Util.Log("Session cookie found.");
				boolean removed = cookieManager.getCookieStore().remove(null, cookie);
				Util.Log("Cookie removed? " + removed);
				break;
			}
		}
		
		// Empties the whole persistent store, not just the session cookie. It runs even when no
		// session cookie was found in memory.
		persistentCookieStore.clear();
		
		Util.Log("Cookie Store (after): " + cookies.size() + " cookies");
	}
}
