/*
 * Shows a live camera preview behind the selected box's camera schema, with a frame that turns
 * green or red by the phone's tilt. The chain runs onResume, then openCamera once the TextureView
 * surface exists, then stateCallback.onOpened, createCameraPreview, the session's onConfigured and
 * finally updatePreview, which starts a repeating preview request cropped to a fixed aspect ratio.
 * openCamera fills cameraId, maxZoom, rectInit and imageDimension, which the later steps read, so
 * it has to run first. onPause closes the camera, stops the tilt sensor and ends the background
 * thread that onResume started.
 */
package ego.emy.boxmaker.detail.cam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import ego.emy.boxmaker.Box;
import ego.emy.boxmaker.MainActivity;
import ego.emy.boxmaker.R;
import ego.emy.boxmaker.menu.BottomMenu;

import java.util.Collections;
import java.util.Objects;

public class CamSchemaFragment extends Fragment {
    private PhotoView schemaCamImg;
    private TextureView textureView;
    private Box box;

    /**
     * Sensor active array, zoom factor and preview size, read in openCamera and used by
     * createCameraPreview and updatePreview.
     */
    private Rect rectInit;
    private Size imageDimension;
    private float maxZoom;
    /**
     * Target height to width ratio of the crop built in updatePreview.
     */
    private final float ratio = 1.414f;

    private CameraDevice cameraDevice;
    private SensorAccelerometer sensor;

    /**
     * The thread and its handler exist only between onResume and onPause; the repeating preview
     * request is issued with this handler.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    private String cameraId;
    private ImageReader imageReader;
    private CaptureRequest.Builder captureRequestBuilder;
    private CameraCaptureSession cameraCaptureSessions;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the shared list at the index MainActivity keeps, so a box has to be selected
        // before this fragment is created.
        box = MainActivity.boxes.get(MainActivity.idBox);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cam_fragment, null);
        BottomMenu.initBottomMenu(view);

        textureView = view.findViewById(R.id.camTexture);
        // onResume opens the camera directly when the surface already exists, so either this
        // listener or onResume starts it.
        textureView.setSurfaceTextureListener(textureListener);

        schemaCamImg = view.findViewById(R.id.imageViewCam);
        schemaCamImg.setImageResource(box.getCamSVG());

        // Repaints the frame view as the device tilts; it is registered in onResume and
        // unregistered in onPause.
        sensor = new SensorAccelerometer(getContext(), view.findViewById(R.id.imageViewPositionCam));
        return view;
    }

    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            //open your camera here
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        // Returning false tells TextureView not to release the SurfaceTexture itself when it is
        // destroyed.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Callbacks for openCamera; with a null handler they arrive on the looper of the thread that
     * called it, here the main thread.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            //This is called when the camera is open
            cameraDevice = camera;
            createCameraPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            // Clearing the field makes a later onConfigured return early and lets closeCamera skip
            // the device.
            cameraDevice = null;
        }
    };

    private void createCameraPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer is sized to the output size chosen in openCamera, so preview frames come
            // at a size the camera lists for SurfaceTexture.
            texture.setDefaultBufferSize(imageDimension.getWidth(), imageDimension.getHeight());
            Surface surface = new Surface(texture);

            // The preview template supplies defaults that updatePreview then overrides; the one
            // surface is both the request target and the session's only output.
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);
            // Session setup is asynchronous, so the preview only starts in onConfigured.
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    //The camera is already closed
                    if (null == cameraDevice) {
                        return;
                    }
                    // When the session is ready, we start displaying the preview.
                    cameraCaptureSessions = cameraCaptureSession;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Toast.makeText(getContext(), "Configuration change", Toast.LENGTH_SHORT).show();
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shrinks the sensor active area by maxZoom, trims one side toward the ratio and centres the
     * result. Example: area 4000x3000 with maxZoom 2 gives 2000x1500. 1500/2000 = 0.75 is below
     * the ratio, so width becomes (int)(1500/1.414) = 1060. The crop is then left 1470, top 750,
     * right 2530, bottom 2250.
     */
    private void updatePreview() {
        int widthZoom = (int) (rectInit.width() / maxZoom);
        int heightZoom = (int) (rectInit.height() / maxZoom);
        float ratioZoom = (float) heightZoom / widthZoom;

        // A crop taller than the ratio loses height, otherwise it loses width, so neither side
        // grows past the zoomed size. Example: 1500 wide by 2500 high has ratio 1.67, so height
        // becomes (int)(1500 * 1.414) = 2121.
        if (ratioZoom >= ratio){
            heightZoom = (int)(widthZoom * ratio);
        } else {
            widthZoom = (int)(heightZoom / ratio);
        }

        // Centring uses the full array size, so equal margins are left on each side, in
        // active-array pixel coordinates as SCALER_CROP_REGION expects.
        int left = (rectInit.width() - widthZoom) / 2;
        int top = (rectInit.height() - heightZoom) / 2;
        Rect rectSite = new Rect(left, top, left + widthZoom, top + heightZoom);

        // Auto 3A mode with autofocus off and auto white balance; exposure compensation 5 counts
        // in units of the device's compensation step.
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 5);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rectSite);

        try {
            // A repeating request keeps the preview streaming until the session or device closes.
            cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) Objects.requireNonNull(getContext())
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            // Uses the first id the manager lists; an empty list throws
            // ArrayIndexOutOfBoundsException.
            cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // A quarter of the device's maximum digital zoom; a maximum of 8 gives 2, which halves
            // each side of the crop in updatePreview.
            maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) / 4.0f;
            rectInit = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Takes the first size listed for SurfaceTexture output; createCameraPreview sizes the
            // texture buffer to it.
            imageDimension = map.getOutputSizes(SurfaceTexture.class)[0];

            // Requires the camera permission already granted; on success stateCallback.onOpened
            // carries the chain on.
            manager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the device also ends the capture session made on it.
     */
    private void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    @Override
    public void onResume() {
        super.onResume();
        sensor.onResume();
        // Started before the camera opens so the handler exists when updatePreview issues the
        // repeating request.
        startBackgroundThread();
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(textureListener);
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("Camera Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    @Override
    public void onPause() {
        // The camera is closed before the thread stops, so the preview request no longer targets
        // that handler once it is gone.
        closeCamera();
        sensor.onPause();
        stopBackgroundThread();
        super.onPause();
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages already due run before the looper ends, and join waits for the
        // thread to finish; if interrupted, the fields keep their old values.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
