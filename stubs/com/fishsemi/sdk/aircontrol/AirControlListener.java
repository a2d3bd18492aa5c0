// Stand-in for the fishsemi device SDK (com.fishsemi.sdk, H16 air unit control), which no registry
// serves: the listener interface as AirLinkDriver implements it.
package com.fishsemi.sdk.aircontrol;

public interface AirControlListener {
    void onCaptureModeChanged(AirController.CaptureMode captureMode);

    void onVideoRecordingStatusChanged(boolean recording);

    void onFreeSpaceChanged(int freeSpaceInMb);

    void onCaptureReady(boolean ready);

    void onCameraReady(boolean ready);

    void onVideoStreamIdChanged(int value);

    void onUartReady(boolean ready);

    void onTakePhotoDone(AirController.Result result);

    void onSetVideoStreamIdDone(AirController.Result result);

    void onStartVideoRecordingDone(AirController.Result result);

    void onStopVideoRecordingDone(AirController.Result result);

    void onToggleCaptureModeDone(AirController.Result result);

    void onSetUartBaudrateDone(AirController.Result result);
}
