/*
 * Displays a web page in a themed dialog, loading it from a URL at construction, and lets the back
 * key step back through the page's browsing history before it closes the dialog.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.toggle3g.R;

public class HtmlViewerDialog extends AlertDialog {
	
	private WebView iWebView;
	
	private HtmlViewerDialog(Context context) {
		// Below Lollipop the platform Holo light dialog theme is used with a transparent window
		// background; newer releases use the app's own dialog theme.
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public HtmlViewerDialog(Context context, String url) {
		this(context);
		init(url);
	}

	@SuppressLint("InflateParams")
	public void init(String url) {
		View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.html_viewer, null, false);
		iWebView = (WebView) layout.findViewById(R.id.web_view);
		iWebView.loadUrl(url);
		setView(layout);
	}

	@Override
	public void onBackPressed() {
		if (iWebView.canGoBack()) iWebView.goBack();
		else super.onBackPressed();
	}
	
}
