package com.pelnenix.blingboard.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.blingboard.R;

/**
 * Shows the Twitter sign-in page given in the "auth_url" extra. When the page redirects to the
 * callback URL, the activity returns RESULT_OK with the "oauth_verifier" and "oauth_token"
 * extras; a redirect without a verifier (access denied) or the back key returns RESULT_CANCELED.
 */
public class TwitterLoginActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);
		setResult(RESULT_CANCELED);
		
		WebView webView = (WebView) findViewById(R.id.twitterlogin);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(url != null && url.startsWith(TwitterSetupActivity.TWITTER_CALLBACK_URL))
				{
					handleCallback(Uri.parse(url));
					return true;
				}
				return false;
			}
		});
		
		String authUrl = getIntent().getStringExtra(TwitterSetupActivity.TWITTER_IEXTRA_AUTH_URL);
		if(authUrl == null)
		{
			finish();
			return;
		}
		webView.loadUrl(authUrl);
	}
	
	private void handleCallback(Uri uri)
	{
		String verifier = uri.getQueryParameter(TwitterSetupActivity.TWITTER_IEXTRA_OAUTH_VERIFIER);
		if(verifier != null)
		{
			Intent result = new Intent();
			result.putExtra(TwitterSetupActivity.TWITTER_IEXTRA_OAUTH_VERIFIER, verifier);
			result.putExtra(TwitterSetupActivity.TWITTER_IEXTRA_OAUTH_TOKEN, uri.getQueryParameter(TwitterSetupActivity.TWITTER_IEXTRA_OAUTH_TOKEN));
			setResult(RESULT_OK, result);
		}
		finish();
	}
}
