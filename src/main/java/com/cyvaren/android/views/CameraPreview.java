package com.cyvaren.android.views;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvaren.android.utils.L;

import java.io.IOException;

/**
 * Shows the camera's preview. It adds itself to the given container. The camera is handed over
 * with setCamera, possibly after its preview was started and before this view's surface exists;
 * the surface is given to the camera as soon as both are there.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera mCamera;
	private boolean mSurfaceReady = false;

	public CameraPreview(Activity activity, FrameLayout container)
	{
		super(activity);
		getHolder().addCallback(this);
		container.addView(this);
	}

	/**
	 * The container is a FrameLayout, which measures its children with its own layout params, so
	 * plain ones are turned into those.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		if (!(params instanceof FrameLayout.LayoutParams))
		{
			params = new FrameLayout.LayoutParams(params);
		}
		super.setLayoutParams(params);
	}

	/**
	 * @param camera - the open camera to show, or null when it is released
	 */
	public void setCamera(Camera camera)
	{
		mCamera = camera;
		attachSurface();
	}

	/**
	 * Shows a newly opened camera in place of the released one.
	 */
	public void switchCamera(Camera camera)
	{
		setCamera(camera);
		requestLayout();
	}

	/**
	 * The surface comes back by itself when the window shows again, and the camera arrives through
	 * setCamera.
	 */
	public void onResume()
	{
		L.d("CameraPreview onResume, surface ready = " + mSurfaceReady);
	}

	/**
	 * Takes the surface back from the camera before the camera is released.
	 */
	public void onPause()
	{
		if (mCamera != null)
		{
			try
			{
				mCamera.setPreviewDisplay(null);
			} catch (IOException e)
			{
				L.e("CameraPreview - error detaching the preview: " + e.getMessage());
			}
		}
	}

	private void attachSurface()
	{
		if (mCamera == null || !mSurfaceReady)
		{
			return;
		}
		try
		{
			mCamera.setPreviewDisplay(getHolder());
		} catch (IOException e)
		{
			L.e("CameraPreview - error setting the preview display: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mSurfaceReady = true;
		attachSurface();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mSurfaceReady = false;
	}
}
