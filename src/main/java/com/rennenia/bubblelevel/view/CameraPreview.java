package com.rennenia.bubblelevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Shows the camera's preview, turned by the given display orientation in degrees. On request it
 * hands the next preview frame to the listener as JPEG bytes. release() also releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private Camera camera;
	private PreviewListener listener;
	private final int orientation;
	private boolean previewReady;

	public interface PreviewListener
	{
		void onCameraDataReceived(byte[] data);
	}

	public CameraPreview(Context context, Camera camera, PreviewListener listener, int orientation)
	{
		super(context);
		this.camera = camera;
		this.listener = listener;
		this.orientation = orientation;
		getHolder().addCallback(this);
	}

	public boolean isPreviewReady()
	{
		return previewReady;
	}

	public void setListener(PreviewListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The next preview frame goes to the listener once, as JPEG.
	 */
	public void requestPreviewFrame()
	{
		if (camera != null)
			camera.setOneShotPreviewCallback(this);
	}

	/**
	 * The frame comes in the default preview format, NV21: a full-size luma plane, then one V,U
	 * pair for every 2 × 2 pixels. It is turned into RGB here and compressed as a JPEG bitmap.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				int luma = Math.max(0, (data[row * width + col] & 0xFF) - 16);
				int chroma = width * height + (row / 2) * width + (col & ~1);
				int v = (data[chroma] & 0xFF) - 128;
				int u = (data[chroma + 1] & 0xFF) - 128;
				// BT.601 with the coefficients scaled by 1024.
				int r = clamp(1192 * luma + 1634 * v);
				int g = clamp(1192 * luma - 833 * v - 400 * u);
				int b = clamp(1192 * luma + 2066 * u);
				pixels[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		frame.recycle();
		if (listener != null)
			listener.onCameraDataReceived(out.toByteArray());
	}

	private static int clamp(int scaled)
	{
		return Math.min(255, Math.max(0, scaled >> 10));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (camera == null)
			return;
		try
		{
			camera.setPreviewDisplay(holder);
			camera.setDisplayOrientation(orientation);
			camera.startPreview();
			previewReady = true;
		} catch (IOException e)
		{
			Log.e("CameraPreview", "Preview failed", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		previewReady = false;
		if (camera != null)
			camera.stopPreview();
	}

	/**
	 * Stops the preview and releases the camera.
	 */
	public void release()
	{
		previewReady = false;
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
