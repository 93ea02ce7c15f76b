package standin;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera hardware: a back camera (id 0, sensor at 90 degrees) and a front one
 * (id 1, at 270), each with QVGA, 480P and 720P camcorder profiles (720P is HIGH, QVGA is LOW).
 */
public class Cameras {
    public static void install() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            addProfile(id, CamcorderProfile.QUALITY_QVGA, 320, 240, 512_000);
            addProfile(id, CamcorderProfile.QUALITY_480P, 720, 480, 2_000_000);
            addProfile(id, CamcorderProfile.QUALITY_720P, 1280, 720, 5_000_000);
            addProfile(id, CamcorderProfile.QUALITY_HIGH, 1280, 720, 5_000_000);
            addProfile(id, CamcorderProfile.QUALITY_LOW, 320, 240, 512_000);
        }
    }

    private static void addProfile(int cameraId, int quality, int width, int height, int videoBitRate) {
        ShadowCamcorderProfile.addProfile(cameraId, quality, ShadowCamcorderProfile.createProfile(30, quality,
                MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H264, videoBitRate, 30, width, height,
                MediaRecorder.AudioEncoder.AAC, 96_000, 16_000, 1));
    }

}
