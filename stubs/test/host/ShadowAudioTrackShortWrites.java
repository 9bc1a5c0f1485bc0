// Stands in for the device's audio output where the host (Robolectric's ShadowAudioTrack) lacks
// it: writing 16-bit samples from a short array (AudioTrack.write(short[], ...)), which the app's
// speaker thread uses. As on the device, the samples go into the track (handed on as their bytes,
// so the head position and the data listeners count them) and the number written is returned.
package host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackShortWrites extends ShadowAudioTrack
{
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking)
    {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++)
        {
            short sample = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) sample;
            bytes[2 * i + 1] = (byte) (sample >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
