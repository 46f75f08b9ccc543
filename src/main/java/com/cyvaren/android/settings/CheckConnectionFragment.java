/*
 * Full-screen view shown while the device has no network. It hides the action bar and polls
 * connectivity every five seconds through checkConnectionRunnable on a Handler made in onCreate;
 * it removes itself once a mobile or Wi-Fi network is connected or connecting. On closing it
 * restores the bottom menu and action bar as the constructor flags ask, then reports success to
 * the listener. The close button finishes the activity instead.
 */
package com.cyvaren.android.settings;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvaren.android.Interfaces;
import com.cyvaren.android.R;
import com.cyvaren.android.utils.L;

public class CheckConnectionFragment extends Fragment {

	Interfaces.ItaskDone listener;
	Handler handler;

	boolean shouldRestoreActionBar;
	boolean shouldRestoreBottomMenu;

	/**
	 * Each run either closes the fragment or posts one more run 5000 ms later, so checking goes on
	 * until a connection is found or the fragment is destroyed.
	 */
	Runnable checkConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			if (isConnectedToInternet()) {
				L.d("connected to the internet");
				closeFragment();
				handler.removeCallbacks(checkConnectionRunnable);
			} else {
				L.d("not connected to the internet");
				handler.postDelayed(checkConnectionRunnable, 5000);
			}
		}
	};

	/**
	 * For the framework when it recreates the fragment: nothing is restored and no listener is
	 * called on closing.
	 */
	public CheckConnectionFragment() {
	}

	public CheckConnectionFragment(boolean shouldRestoreActionBar, boolean shouldRestoreBottomMenu, Interfaces.ItaskDone listener) {
		this.listener = listener;
		this.shouldRestoreActionBar = shouldRestoreActionBar;
		this.shouldRestoreBottomMenu = shouldRestoreBottomMenu;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before onCreateView runs the first check, since a failed check posts to it.
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_no_connection, container, false);
		Button closeAppBtn = (Button) view.findViewById(R.id.close_app_btn);
		closeAppBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();

			}
		});
		setActionBarVisible(false);
		// The first check runs at once on the calling thread; if a connection is already up, the
		// fragment closes during view creation.
		checkConnectionRunnable.run();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending check so that no run reaches closeFragment after the fragment is gone.
		handler.removeCallbacks(checkConnectionRunnable);
	}

	/**
	 * Returns true only when at least one of mobile and Wi-Fi is available and at least one of
	 * them is connected or connecting. With no activity or no ConnectivityManager it returns
	 * false. For example, Wi-Fi available but idle with mobile unavailable gives false.
	 */
	public boolean isConnectedToInternet() {

		boolean isNetAvailable = false;
		if (getActivity() != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnectivityManager != null) {

				boolean mobileNetwork = false;
				boolean wifiNetwork = false;
				boolean mobileNetworkConnecetd = false;
				boolean wifiNetworkConnecetd = false;

				NetworkInfo mobileInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (mobileInfo != null) {
					mobileNetwork = mobileInfo.isAvailable();
				}

				if (wifiInfo != null) {
					wifiNetwork = wifiInfo.isAvailable();
				}

				if (wifiNetwork || mobileNetwork) {
					if (mobileInfo != null) {
						mobileNetworkConnecetd = mobileInfo.isConnectedOrConnecting();
					}
					if (wifiInfo != null) {
						wifiNetworkConnecetd = wifiInfo.isConnectedOrConnecting(); // Check the network connection that's available
					}
				}

				if (mobileNetworkConnecetd == false && wifiNetworkConnecetd == false) {
					isNetAvailable = false;
				} else {
					isNetAvailable = true;
				}
			}
		}
		return isNetAvailable;

	}

	protected void closeFragment() {

		// The fragment to remove is looked up by the tag "CheckConnectionFragment", so it must
		// have been added under that tag. commitAllowingStateLoss lets the removal go through even
		// after the activity has saved its state, as can happen when a delayed check fires.
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		CheckConnectionFragment fragment = (CheckConnectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CheckConnectionFragment");

		transaction.setCustomAnimations(0, R.anim.slide_down);

		transaction.remove(fragment).commitAllowingStateLoss();
		if (getActivity().findViewById(R.id.main_bottom_menu) != null && shouldRestoreBottomMenu) {
			getActivity().findViewById(R.id.main_bottom_menu).setVisibility(View.VISIBLE);
		}

		if (shouldRestoreActionBar) {
			setActionBarVisible(true);
		}
		if (listener != null) {
			listener.onTaskIsDone(true);
		}
	}

	public void setActionBarVisible(boolean isVisible) {
		
		View decorView = getActivity().getWindow().getDecorView();
		
		int resId = 0;
		
		// Below Honeycomb the action bar container id is looked up in the app's own resources, and
		// from API 11 in the framework's. An id of 0 means none was found, and nothing is changed.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			resId = getResources().getIdentifier("action_bar_container", "id", getActivity().getPackageName());
		} else {
			resId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		}
		if (resId != 0) {
			if (decorView.findViewById(resId) != null) {
				decorView.findViewById(resId).setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
		}
	}

}
