/*
 * Part of the Android host stand-in (Robolectric): a device's AudioManager takes parameters such
 * as "HDMIin_enable=true" as they are, where Robolectric's own shadow insists on a final ';'.
 */
package stubs.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
