/*
 * The host's sound output, for Robolectric, whose AudioTrack takes no 16-bit samples: its
 * native_write_short answers 0, so a writer that does not block waits for room forever. Like a
 * sound card, this one takes every sample written and plays it nowhere. Host side only, named in
 * src/test/resources/robolectric.properties.
 */
package com.rennozo.five.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackStandIn extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] samples, int offset, int size, int format, boolean blocking) {
        return size;
    }
}
