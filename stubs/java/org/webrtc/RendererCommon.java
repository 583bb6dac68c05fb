// Stand-in for WebRTC's RendererCommon (the WebRTC media engine is a device-level library that is
// not rebuilt here; calls carry signalling only): the scaling type the call screen names.
package org.webrtc;

public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FILL }
}
