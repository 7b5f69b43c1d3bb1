/*
 * Opens box 16 and checks its camera screen. Two tests give a fake camera a sensor area and a
 * maximum zoom, make the preview surface available, and read back the crop the preview request was
 * built with. One test checks that the camera permission is asked for first. Another sends
 * accelerometer readings and checks the level frame's drawable. The nested shadow replaces the
 * camera device's session creation for every test in the class so that the session callback runs
 * when the main looper is drained.
 */
package ego.emy.boxmaker.detail.cam;

import static ego.emy.boxmaker.MainActivityTest.asksThenOpensOnlyOnceGranted;
import static ego.emy.boxmaker.MainActivityTest.idle;
import static ego.emy.boxmaker.MainActivityTest.openBox;
import static ego.emy.boxmaker.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ImageView;

import ego.emy.boxmaker.MainActivity;
import ego.emy.boxmaker.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CamSchemaFragmentTest.CameraDeviceOnCallingLooper.class)
public class CamSchemaFragmentTest {
    /** As a device does and Robolectric's camera does not, a null handler means the calling thread's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraDeviceOnCallingLooper extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            // A null handler is replaced by one on the current looper, so the state callback is
            // posted there and runs during `idle()`.
            super.createCaptureSession(outputs, callback, handler == null ? new Handler(Looper.myLooper()) : handler);
        }
    }

    /**
     * Set before each test, already showing box 16's size screen.
     */
    private MainActivity activity;

    @Before
    public void openSixteenthBox() {
        // Index 15 is the sixteenth box, whose camera schema is `cam16`.
        activity = openBox(15);
    }

    private void tapCamera() {
        activity.findViewById(R.id.camBtn).performClick();
        idle();
    }

    /** Adds the first camera, opens the camera screen, makes its surface available and returns the preview's crop. */
    private Rect previewCrop(Rect activeArea, float maxDigitalZoom) {
        // Characteristics carry the maximum digital zoom, the sensor's active area and a single
        // 640x480 output size.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxDigitalZoom);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArea);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // With the permission already granted, tapping opens the camera screen without a request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapCamera();
        CamSchemaFragment camera = (CamSchemaFragment) shown(activity);
        ImageView schema = activity.findViewById(R.id.imageViewCam);
        assertEquals(R.drawable.cam16, shadowOf(schema.getDrawable()).getCreatedFromResId());

        TextureView texture = activity.findViewById(R.id.camTexture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The fragment's listener is called by hand with the same 640x480 size as the only output.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        idle();
        // A capture session exists only once the camera has opened and the preview has been
        // configured.
        assertNotNull(ReflectionHelpers.getField(camera, "cameraCaptureSessions"));
        // Both values are private fields of the fragment, so they are read by reflection.
        CaptureRequest.Builder preview = ReflectionHelpers.getField(camera, "captureRequestBuilder");
        return preview.get(CaptureRequest.SCALER_CROP_REGION);
    }

    @Test
    public void cameraScreenCropsTheLandscapePreviewToTheRatio() {
        // Expected crop is 1060x1500, centred on (2000, 1500) of the 4000x3000 area, with a
        // width-to-height ratio of about 0.707.
        assertEquals(new Rect(1470, 750, 2530, 2250), previewCrop(new Rect(0, 0, 4000, 3000), 8));
    }

    @Test
    public void cameraScreenCropsThePortraitPreviewToTheRatio() {
        // Expected crop is 3000x4242, the full width, centred vertically at 2250 of 4500, again
        // about 0.707 wide per unit of height.
        assertEquals(new Rect(0, 129, 3000, 4371), previewCrop(new Rect(0, 0, 3000, 4500), 4));
    }

    @Test
    public void cameraButtonAsksForTheCameraAndOpensOnlyOnceGranted() {
        // Uses the shared helper: a denial toasts "Need camera" and a grant opens
        // CamSchemaFragment.
        asksThenOpensOnlyOnceGranted(activity, R.id.camBtn, Manifest.permission.CAMERA,
                MainActivity.REQUEST_CAMERA_PERMISSION, "Need camera", CamSchemaFragment.class);
    }

    @Test
    public void levelFrameIsGreenOnlyWhileTheDeviceLiesFlatFaceUp() {
        // Declaring the feature lets the fragment find and register for the added accelerometer.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapCamera();
        ImageView frame = activity.findViewById(R.id.imageViewPositionCam);

        // +9.8 on z is gravity with the screen facing up, so the frame turns green.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        assertEquals(R.drawable.green_frame, shadowOf(frame.getDrawable()).getCreatedFromResId());
        // -9.8 on z means the device lies face down, so the frame turns red.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.8f}).build());
        assertEquals(R.drawable.red_frame, shadowOf(frame.getDrawable()).getCreatedFromResId());
    }
}
