/*
 * Shows either the terms page or the privacy page in a full-screen WebView, chosen from the title
 * string passed in. The constructor hides the bottom menu, inflates the layout, sets the title,
 * wires the back arrow and starts loading. The progress bar stays visible until a page finishes.
 * onBack slides the view out and, when the animation ends, removes it and shows the bottom menu
 * again. Attaching the view to a window slides it in.
 */
package com.cyvaren.android.settings;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvaren.android.R;
import com.cyvaren.android.extendtions.CyvarenRelativeLayout;

public class SettingsWebView extends CyvarenRelativeLayout {

    private static final String TAG = "SettingsWebView";

    /**
     * These are the two page addresses; the end of the constructor picks one of them.
     */
    private static final String PRIVACY_URL = "http://www.sample-site.example/privacy";
    private static final String TERMS_URL = "http://www.sample-site.example/terms";

    private WebView webview;
    private Activity activity;
    private ProgressBar progressBar;
    private ImageView backArrow;

    private ViewGroup mRoot;

    public SettingsWebView(Context context, String urlType) {
        super(context);
        activity = (Activity) context;

        activity.findViewById(R.id.main_bottom_menu).setVisibility(View.GONE);

        // Inflates into this view, so mRoot is this layout and the lookups below search it.
        mRoot = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.settings_webview, this);

        webview = (WebView) mRoot.findViewById(R.id.settings_webview);
        progressBar = (ProgressBar) mRoot.findViewById(R.id.settings_webview_progressBar);
        TextView titleTV = (TextView) mRoot.findViewById(R.id.settings_webview_title_tv);
        backArrow = (ImageView) mRoot.findViewById(R.id.settings_webview_back_arrow);
        // The same string serves as the visible title and as the selector for which page loads.
        titleTV.setText(urlType);
        backArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        final WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setWebViewClient(new WebViewClient() {
            // Override the loading of a page
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "Processing webview url click...");
                view.loadUrl(url);

                return true;
            }

            // Hide loader once the page has loaded
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Finished loading URL: " + url);
                // Hides the loader after any finished page, including later navigations. Nothing
                // in this class makes it visible again.
                progressBar.setVisibility(GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged; the progress bar and the page are left as they are.
                Log.e(TAG, "Error: " + description);
            }
        });
        String url;
        // The check is case-sensitive: "Terms of Use" loads the terms page, while "terms" or any
        // other title loads the privacy page.
        if(urlType.contains("Terms")) {
            url = TERMS_URL;
        }
        else {
            url = PRIVACY_URL;
        }
        webview.loadUrl(url);
    }


    public void onBack() {

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_to_right);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeCurrentViewFromParent(mRoot);
                // Unlike ProfileInformationView, the menu is restored here at the end of the
                // animation rather than in onDetachedFromWindow.
                activity.findViewById(R.id.main_bottom_menu).setVisibility(View.VISIBLE);

            }
        });

        startAnimation(animation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Plays on every attach, so re-adding the same view slides it in again.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_from_right);
        this.startAnimation(animation);
    }
}
