/*
 * Displays a post's HTML content in a full-screen WebView with a back button. start passes the
 * content as an intent extra and slides the screen in from the right. Leaving through finish or
 * back slides it out to the right. The content is wrapped in a page whose style loads a font from
 * the app's assets.
 */
package com.renravia.worldwalking.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWActivity;
import com.renravia.worldwalking.data.Post;

public class PostActivity extends WWActivity {
	
	public static void start(Activity activity, Post post) {
		Intent intent = new Intent(activity, PostActivity.class);
		// Only the content string is passed, so the activity needs no other field of the post.
		intent.putExtra("html", post.content);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fragment_slide_right_in, R.anim.fragment_slide_left_out);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_post);
		
		prepareButtons();
		prepareWebView(getIntent().getExtras().getString("html"));
	}
	
	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
	}
	
	@Override public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
	}
	
	@Override
	protected void applyFonts() {
		dosisSemiBold(R.id.textViewHeader);
	}
	
	private void prepareButtons() {
		((ImageButton) findViewById(R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void prepareWebView(String html) {
	    // The post content is inserted unchanged inside the body, after a style block that sets
	    // this font for body text and links.
	    html = "<html>\n" +
    			   "\t<style type=\"text/css\">\n" +
    			   "\t\t@font-face {\n" +
    			   "\t\t\tfont-family: DosisSemiBold;\n" +
    			   "\t\t\tsrc: url(\"file:///android_asset/fonts/Dosis-SemiBold.ttf\");\n" +
    			   "\t\t}\n" +
    			   "\t\tbody, a {\n" +
    			   "\t\t\tfont-family: DosisSemiBold;\n" +
    			   "\t\t\tfont-size: medium;\n" +
    			   "\t\t}\n" +
    			   "\t</style>\n" +
    			   "\t<body>\n\t\t" + 
    			   		html + "\n" + 
    			   "\t</body>\n" +
    			   "</html>";
		
	    WebView webView = (WebView) findViewById(R.id.webView);
	    // A colour value of 0 is fully transparent, so the activity's background shows through the
	    // page.
	    webView.setBackgroundColor(0);
	    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
		
	}
	
}
