package com.quavitix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/** The phone's primary audio output, which Robolectric leaves unset (AudioManager.getProperty is null). */
@Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
public class DeviceAudioSystem extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 192;
    }
}
