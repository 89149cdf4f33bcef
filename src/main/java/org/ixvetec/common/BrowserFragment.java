/*
 * Hosts a web page in a fragment: onCreateView builds a WebView, keeps its link navigation inside
 * it, and starts loading the URL passed in the fragment's arguments.
 */
package org.ixvetec.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Shows the page given in the "url" argument inside the tab content.
 */
public class BrowserFragment extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView web = new WebView(getActivity());
		web.setWebViewClient(new WebViewClient());
		// The page comes from the "url" argument, so the fragment must be created with arguments
		// set; without them getArguments() is null and this line throws.
		web.loadUrl(getArguments().getString("url"));
		return web;
	}
}
