package slide.photoMaker;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A screen that is one WebView, showing the page whose address is the web_view_url resource.
 */
public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getString(R.string.web_view_url));
	}
}
