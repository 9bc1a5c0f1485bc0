/*
 * Shows a seek bar for the speaker volume percentage, starting from the value AudioSettings
 * reports. Every move the user makes is written straight into the configuration store as a user
 * override. The label next to the bar follows each change, whether it comes from the user or from
 * code.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.audio.AudioSettings;
import app.core.log.Logger;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.Locale;

import shared.MobileVoip.MobileApplication;

/**
 * Lets the user set the call volume, the speaker volume percentage (0 to 100) that the engine asks
 * for through AudioSettings.getSpeakerVolumePercentage(true). Each change is stored at once as the
 * user's override of "SpeakerVolumePercentage". The call screen opens this screen instead of muting
 * while the call volume is 0.
 */
public class VolumeControlFragment extends BaseFragment
{
    private SeekBar callVolumeBar;
    private TextView callVolumeText;

    public VolumeControlFragment()
    {
        mTitle = "Volume Control";
    }

    public static int getLayoutIds()
    {
        return R.layout.fragment_volume_control;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.info("VIEW", "Creating VolumeControl Fragment");
        View rootView = inflater.inflate(getLayoutIds(), container, false);

        callVolumeBar = (SeekBar) rootView.findViewById(R.id.seekbar_call_volume);
        callVolumeText = (TextView) rootView.findViewById(R.id.textview_call_volume);

        int volume = AudioSettings.getInstance().getSpeakerVolumePercentage(true);
        // A maximum of 100 matches the 0 to 100 percentage range, so the progress is the
        // percentage itself with no scaling.
        callVolumeBar.setMax(100);
        // The initial value is set before the listener is attached below, so opening the screen
        // never writes a value back.
        callVolumeBar.setProgress(volume);
        showVolume(volume);

        callVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only changes made by touch are stored; a programmatic setProgress only updates
                // the label.
                if (fromUser)
                {
                    storeVolume(progress);
                }
                showVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        return rootView;
    }

    private void showVolume(int volume)
    {
        // Locale.US keeps ASCII digits on any device locale, so 45 becomes "45%".
        callVolumeText.setText(String.format(Locale.US, "%d%%", volume));
    }

    private void storeVolume(int volume)
    {
        // The store write runs while CLock's lock is held, and the finally releases the lock even
        // if the write throws.
        CLock.getInstance().myLock();
        try
        {
            MobileApplication.instance.configStorage.setUserOverrideInt("SpeakerVolumePercentage", volume);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }
}
