package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the preview of the camera that SpyPointActivity opens and releases.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Shows the preview of a camera opened again after a pause.
     */
    public void refreshCamera(Camera camera) {
        this.camera = camera;
        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // SpyPointActivity stops and releases the camera in onPause.
    }

    /**
     * The preview is stopped first, since it cannot move to a new surface while it runs.
     */
    private void startPreview() {
        if (!holder.getSurface().isValid()) {
            return;
        }
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            lib.msg(e);
        }
    }
}
