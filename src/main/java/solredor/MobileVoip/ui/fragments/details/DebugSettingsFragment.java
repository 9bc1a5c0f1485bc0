/*
 * Builds a debug settings screen that reads and writes the VoIP engine's audio, codec, trace,
 * test-connection and test-call settings. onCreateView inflates the layout, and one setup method
 * per section looks up that section's widgets, fills them from stored values and then attaches
 * listeners, so the initial fill writes nothing back. Connection overrides and the enforced codec
 * follow a load/save cycle: onResume fills the widgets from Connections and CallControl, and
 * onPause writes them back. Many engine, connection and preference changes run between CLock
 * myLock and myUnlock, and preference changes also sit between TraceLog.begin and end.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Media.Media;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.audio.AudioSettings;
import app.callcontrol.CallEventListener;
import app.core.log.Logger;
import app.core.log.TraceLog;
import app.core.log.TraceSettings;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.ArrayList;

/**
 * Detail pane shown in the Settings tab. Widget fields are looked up in the setup methods during
 * onCreateView, and the anonymous listeners read them when they fire rather than when they are
 * created.
 */
public class DebugSettingsFragment extends BaseDetailFragment {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
  private RadioGroup audioMethodGroup;
  private RadioButton audioUnknownButton;
  private RadioButton audioSlesButton;
  private RadioButton audioJavaButton;

  private RadioGroup echoCancellerGroup;
  private RadioButton echoOffButton;
  private RadioButton echoVccbButton;
  private RadioButton echoNativeButton;

  /**
   * Holds Media.TCodec elements, fetched once per onCreateView. The spinner adapter reads it on
   * every call, and loadConnectionSettings matches the enforced codec against it by index.
   */
  private ArrayList codecList;
  private CheckBox codecCheckBox;
  private Spinner codecSpinner;

  private TextView resolutionView;
  private TextView scaleFactorView;
  private TextView pixelsPerInchView;
  private Button timerStartButton;
  private Button audioTestButton;

  private Button javaCrashButton;

  private EditText serverAddressEdit;
  private EditText serverPortEdit;
  private EditText spAddressEdit;
  private EditText gatewayEdit;
  private EditText vtpProxyEdit;

  private EditText setTimeEdit;
  private CheckBox sslCheckBox;
  private CheckBox vtpCheckBox;
  private CheckBox addressOverruleCheckBox;
  private CheckBox portOverruleCheckBox;
  private CheckBox spAddressOverruleCheckBox;
  private CheckBox gatewayOverruleCheckBox;
  private CheckBox vtpProxyOverruleCheckBox;
  private CheckBox sslVtpOverruleCheckBox;
  private CheckBox customSettingsCheckBox;
  /**
   * Holds the timer from the latest Start click. Each click replaces it, and that timer's onFinish
   * reads this field to cancel it.
   */
  private CountDownTimer countDownTimer;
  private CheckBox micRecordCheckBox;

  private EditText udpDelayEdit;
  private EditText udpDurationEdit;

  private CheckBox logCatTraceCheckBox;
  private CheckBox fileTraceCheckBox;
  private CheckBox networkTraceCheckBox;
  private EditText networkTraceAddressEdit;
  private EditText networkTracePortEdit;

  /**
   * Static so the layout can be inflated by id without an instance. onCreateView uses it.
   */
  public static int getLayoutIds() { return R.layout.detail_fragment_debugsettings; }

	@Override
	public void onAttach(Context _context)
	{
		super.onAttach(_context);

		// The host activity must provide the detail-display callback. The overview and event-list
		// buttons open other detail fragments through it.
		if (_context instanceof BaseFragment.OnDisplayDetailFragmentListener)
		{
			m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) _context;
		}

		else
		{
			// Rejects any other host at attach time, so the failure happens here and not on the
			// first button click.
			throw new ClassCastException(_context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so the fragment holds no reference to the detached activity. The button handlers
		// catch the Throwable if they are clicked while it is null.
		m_onItemSelectedListener = null;
	}

	public DebugSettingsFragment()
	{
		// These values place the fragment in the Settings tab as the DebugSettings body. mTitle is
		// shown in the action bar on each onResume.
		m_eTabFragmentType = TabFragmentType.Settings;
		m_eBodyFragmentType = BodyFragmentType.DebugSettings;
		mTitle = "Debug Settings";
	}
	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
	{
		Logger.logInfo("VIEW", "Creating DebugSettings Fragment");
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = _inflater.inflate(getLayoutIds(), _container, false);

    setupDisplayInfo(rootView);

    setupEchoCanceller(rootView);
    setupAudioMethod(rootView);
    // Must run before onResume's loadConnectionSettings, which walks codecList and selects an
    // index in codecSpinner.
    setupCodecSpinner(rootView);
    setupMicRecording(rootView);

    setupTraceSettings(rootView);

    // Binds every connection widget that loadConnectionSettings and saveConnectionSettings
    // dereference without null checks.
    setupServerSettings(rootView);

    setupUdpDisruption(rootView);

    setupTimerSection(rootView);
		setupOverviewButton(rootView);
		setupEventListButton(rootView);
    setupAudioTestButton(rootView);
    setupCrashButton(rootView);
		return rootView;
	}

	@Override
	public boolean onBackPressed()
	{
		boolean bResult = false;

		try
		{
	    // Only child fragments opened inside this one are popped. With an empty child back stack,
	    // false lets the caller handle the back press.
	    if (getChildFragmentManager().getBackStackEntryCount() > 0)
	    {
	    	getChildFragmentManager().popBackStack();
	      bResult = true;
	    }
		}catch (Exception e) { Logger.logError("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage()); bResult = true; }

		// True means the press was consumed, both after a pop and after a failure. A failing pop
		// therefore never falls through to the caller's own back handling.
		return bResult;
	}

  private void setupDisplayInfo(View rootView)
  {

    resolutionView = (TextView) rootView.findViewById(R.id.Resolution);
    scaleFactorView = (TextView) rootView.findViewById(R.id.ScaleFactor);
    pixelsPerInchView = (TextView) rootView.findViewById(R.id.PixelsPerInch);

    DisplayMetrics displayMetrics = new DisplayMetrics();
    // Fills the metrics from the default display of the hosting activity's window.
    getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    if (resolutionView != null)
    {
      resolutionView.setText(getBaseResources().getString(R.string.debug_resolution) + " " + Integer.toString(displayMetrics.widthPixels) +
          " x " + Integer.toString(displayMetrics.heightPixels));
    }

    if (scaleFactorView != null)
    {
      String qualifier;

      // Picks the first bucket whose upper bound is not below the density. For example, 2.625
      // fails the 0.75, 1.0, 1.5 and 2.0 tests and passes the 3.0 test, giving XXHDPI.
      if (displayMetrics.density <= 0.75)
        qualifier = "LDPI";
      else if (displayMetrics.density <= 1.0)
        qualifier = "MDPI";
      else if (displayMetrics.density <= 1.5)
        qualifier = "HDPI";
      else if (displayMetrics.density <= 2.0)
        qualifier = "XHDPI";
      else if (displayMetrics.density <= 3.0)
        qualifier = "XXHDPI";
      else if (displayMetrics.density <= 4.0)
        qualifier = "XXXHDPI";

      else if (displayMetrics.density > 4.0)
        qualifier = "UNKNOWN";
      else
        qualifier = "";

      // The final else branch is reached only by a NaN density, because every comparison with NaN
      // is false, and then the qualifier is empty.
      scaleFactorView.setText(getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(displayMetrics.density) + " (" + qualifier + ")");
    }

    if (pixelsPerInchView != null)
    {
      // Dividing pixels by density gives dp. For example, 1080 px at density 2.625 gives about
      // 411.4 dp, and 2340 px gives about 891.4 dp.
      float widthDp = (float) displayMetrics.widthPixels / displayMetrics.density;
      float heightDp = (float) displayMetrics.heightPixels / displayMetrics.density;
      Logger.logDebug("METRICS", "Width: dp"+widthDp+" Height: "+heightDp+"dp");

      // Read from the resource configuration rather than the metrics. It is shown alongside the
      // computed dp size as "swNNNdp".
      int smallestDp = getResources().getConfiguration().smallestScreenWidthDp;


      pixelsPerInchView.setText(getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(displayMetrics.densityDpi)
          + " ( sw" + smallestDp + "dp" + " -> " + widthDp+" x "+heightDp+" )"
      );
    }
  }


  private void setupAudioMethod(View rootView)
  {
    // The stored value maps to the buttons as -1 unknown, 1 SLES and 0 Java. Any other value
    // leaves no button checked.
    int preferredAudioMethod = AudioSettings.getInstance().getPreferredAudioMethod();

    audioMethodGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_AudioMethode);
    // The group is checked before any listener is attached, so showing the stored value does not
    // call setPreferredAudioMethod again.
    if (preferredAudioMethod == -1) audioMethodGroup.check(R.id.RadioButton_UnknownAudioMethode);
    if (preferredAudioMethod == 1) audioMethodGroup.check(R.id.RadioButton_SLESAudioMethode);
    if (preferredAudioMethod == 0) audioMethodGroup.check(R.id.RadioButton_JavaAudioMethode);

    audioUnknownButton = (RadioButton) rootView.findViewById(R.id.RadioButton_UnknownAudioMethode);
    // Each button writes only when it becomes checked. When the group switches selection, the
    // button losing its check fires with false and is ignored, so exactly one write happens per
    // change.
    audioUnknownButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          AudioSettings.getInstance().setPreferredAudioMethod(-1);
        }
      }
    });

    audioSlesButton = (RadioButton) rootView.findViewById(R.id.RadioButton_SLESAudioMethode);
    audioSlesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          AudioSettings.getInstance().setPreferredAudioMethod(1);
        }
      }
    });

    audioJavaButton = (RadioButton) rootView.findViewById(R.id.RadioButton_JavaAudioMethode);
    audioJavaButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          AudioSettings.getInstance().setPreferredAudioMethod(0);
        }
      }
    });
  }


  private void setupEchoCanceller(View rootView)
  {
    echoCancellerGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_EchoCanceller);

    int echoCancellerMode = AudioSettings.getInstance().getEchoCancellerMode();
    // Mode -1 is Off, 0 is VCCB and 1 is Native. Other values fall through the switch and leave
    // nothing checked. As with the audio method, the check happens before the listeners exist.
    switch (echoCancellerMode)
    {
      case -1:
        echoCancellerGroup.check(R.id.RadioButton_EC_Off);
        break;

      case 0:
        echoCancellerGroup.check(R.id.RadioButton_EC_VCCB);
        break;

      case 1:
        echoCancellerGroup.check(R.id.RadioButton_EC_Native);
        break;
    }

    echoOffButton = (RadioButton) rootView.findViewById(R.id.RadioButton_EC_Off);
    echoOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            if (isChecked)
            {
              AudioSettings.getInstance().setEchoCancellerMode(-1);
            }
          }
        }
    );

    echoVccbButton = (RadioButton) rootView.findViewById(R.id.RadioButton_EC_VCCB);
    echoVccbButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            if (isChecked)
            {
              AudioSettings.getInstance().setEchoCancellerMode(0);
            }
          }
        }
    );

    echoNativeButton = (RadioButton) rootView.findViewById(R.id.RadioButton_EC_Native);
    // Below API level 11 the native option gets no listener and is disabled. It can still show as
    // checked if the stored mode is 1.
    if (Build.VERSION.SDK_INT >= 11)
    {
      echoNativeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
          {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
              if (isChecked)
              {
                AudioSettings.getInstance().setEchoCancellerMode(1);
              }
            }
          }
      );
    }
    else
    {
      echoNativeButton.setEnabled(false);
    }
  }

  private void setupCodecSpinner(View rootView)
  {
    // The codec query runs under the engine lock. The finally releases the lock even if the query
    // throws, and in that case view creation fails.
    CLock.getInstance().myLock();
    try
    {
      codecList = Media.getInstance().GetSupportedCodecs();
    }
    finally
    {
      CLock.getInstance().myUnlock();
    }

    codecCheckBox = (CheckBox) rootView.findViewById(R.id.Codec_checkbox);
    codecSpinner = (Spinner) rootView.findViewById(R.id.Codec_spinner);

    if (codecSpinner != null)
    {
      // Tints the spinner's background drawable with the ContentImage color. SRC_ATOP keeps the
      // drawable's shape and replaces its color.
      codecSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);

      // A hand-written adapter that reads codecList directly. Count, items and emptiness always
      // reflect the list's current contents.
      SpinnerAdapter codecAdapter = new SpinnerAdapter(){
        @Override
        public int getCount()
        {
          return codecList.size();
        }

        @Override
        public Object getItem(int position)
        {
          return codecList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
          // Ids are derived from element hashCodes, and hasStableIds reports false, so the spinner
          // does not rely on them.
          return codecList.get(position).hashCode();
        }

        @Override
        public boolean hasStableIds()
        {
          return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
          // The recycled view is cast without a check. This is safe only because getView and
          // getDropDownView never create anything but a plain TextView.
          TextView textView = (TextView) convertView;
          if (textView == null)
          {
            textView = new TextView(getActivity());
          }

          // Each row shows the codec's description. The codec itself is stored as the view's tag.
          Media.TCodec c = (Media.TCodec) codecList.get(position);
          textView.setText(c.getDescription());
          textView.setTag(c);
          return textView;
        }

        @Override
        public int getItemViewType(int position)
        {
          return 0;
        }

        @Override
        public int getViewTypeCount()
        {
          return 1;
        }

        @Override
        public boolean isEmpty()
        {
          return codecList.isEmpty();
        }

        // Observers are dropped, so the spinner is never told of changes to codecList. A new list
        // and a new adapter come only with the next onCreateView.
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
          //do nothing
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
          //do nothing
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent)
        {
          // The drop-down rows reuse the same TextView construction as the closed spinner.
          return getView(position, convertView, parent);
        }
      };

      codecSpinner.setAdapter(codecAdapter);
    }


  }

  private void setupCrashButton(View rootView)
  {
    javaCrashButton = (Button) rootView.findViewById(R.id.JavaCrash);
    javaCrashButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The exception is thrown from the click handler on the UI thread and nothing catches it.
        // Left uncaught there, it ends the app process, which tests crash handling.
        throw new RuntimeException();
      }
    });
  }


  private void setupServerSettings(View rootView)
  {
    serverAddressEdit = (EditText) rootView.findViewById(R.id.Input_Address);
    serverPortEdit = (EditText) rootView.findViewById(R.id.Input_Port);

    spAddressEdit = (EditText) rootView.findViewById(R.id.Input_Address_SP);
    gatewayEdit = (EditText) rootView.findViewById(R.id.Input_Gateway);
    vtpProxyEdit = (EditText) rootView.findViewById(R.id.Input_VTP_Proxy);

    sslCheckBox = (CheckBox) rootView.findViewById(R.id.SSL_checkbox);
    vtpCheckBox = (CheckBox) rootView.findViewById(R.id.VTP_checkbox);
    customSettingsCheckBox = (CheckBox) rootView.findViewById(R.id.use_custom_settings_checkbox);
    // When custom settings are off, every input and override box is disabled. When they are on,
    // the override boxes are enabled and each input follows its own override box. The override box
    // fields are assigned further down, and the listener reads them only when it fires.
    customSettingsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked == false)
        {
          serverAddressEdit.setEnabled(false);
          serverPortEdit.setEnabled(false);
          spAddressEdit.setEnabled(false);
          gatewayEdit.setEnabled(false);
          vtpProxyEdit.setEnabled(false);
          addressOverruleCheckBox.setEnabled(false);
          portOverruleCheckBox.setEnabled(false);
          spAddressOverruleCheckBox.setEnabled(false);
          gatewayOverruleCheckBox.setEnabled(false);
          vtpProxyOverruleCheckBox.setEnabled(false);
          sslVtpOverruleCheckBox.setEnabled(false);
          sslCheckBox.setEnabled(false);
          vtpCheckBox.setEnabled(false);
        }
        else
        {
          addressOverruleCheckBox.setEnabled(true);
          portOverruleCheckBox.setEnabled(true);
          spAddressOverruleCheckBox.setEnabled(true);
          gatewayOverruleCheckBox.setEnabled(true);
          vtpProxyOverruleCheckBox.setEnabled(true);
          sslVtpOverruleCheckBox.setEnabled(true);

          // The override boxes' checked state is kept while custom settings are off, so turning
          // them back on restores the previous per-field enablement.
          serverAddressEdit.setEnabled(addressOverruleCheckBox.isChecked());
          serverPortEdit.setEnabled(portOverruleCheckBox.isChecked());
          spAddressEdit.setEnabled(spAddressOverruleCheckBox.isChecked());
          gatewayEdit.setEnabled(gatewayOverruleCheckBox.isChecked());
          vtpProxyEdit.setEnabled(vtpProxyOverruleCheckBox.isChecked());
          sslCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
          vtpCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
        }
      }
    });

    addressOverruleCheckBox = (CheckBox) rootView.findViewById(R.id.Input_Address_checkbox);
    // Each override box enables exactly one input. The exception is sslVtpOverruleCheckBox, which
    // controls both sslCheckBox and vtpCheckBox.
    addressOverruleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked == false)
        {
          serverAddressEdit.setEnabled(false);
        }
        else
        {
          serverAddressEdit.setEnabled(true);
        }
      }
    });

    portOverruleCheckBox = (CheckBox) rootView.findViewById(R.id.Input_Port_checkbox);
    portOverruleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            if (isChecked == false)
            {
              serverPortEdit.setEnabled(false);
            }
            else
            {
              serverPortEdit.setEnabled(true);
            }
          }
        }
    );

    spAddressOverruleCheckBox = (CheckBox) rootView.findViewById(R.id.Input_Address_SP_checkbox);
    spAddressOverruleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            if (isChecked == false)
            {
              spAddressEdit.setEnabled(false);
            }
            else
            {
              spAddressEdit.setEnabled(true);
            }
          }
        }
    );

    gatewayOverruleCheckBox = (CheckBox) rootView.findViewById(R.id.Input_Gateway_checkbox);
    gatewayOverruleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked == false)
        {
          gatewayEdit.setEnabled(false);
        }
        else
        {
          gatewayEdit.setEnabled(true);
        }
      }
    });

    vtpProxyOverruleCheckBox = (CheckBox) rootView.findViewById(R.id.Input_VTP_Proxy_checkbox);
    vtpProxyOverruleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked == false)
        {
          vtpProxyEdit.setEnabled(false);
        }
        else
        {
          vtpProxyEdit.setEnabled(true);
        }
      }
    });

    // A single override governs both protocol flags, matching the single overrule_ssl_vtp value in
    // the stored server settings.
    sslVtpOverruleCheckBox = (CheckBox) rootView.findViewById(R.id.Input_SSL_VTP_checkbox);
    sslVtpOverruleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            if (isChecked == false)
            {
              sslCheckBox.setEnabled(false);
              vtpCheckBox.setEnabled(false);

            }
            else
            {
              sslCheckBox.setEnabled(true);
              vtpCheckBox.setEnabled(true);
            }
          }
        }
    );


    // Sets the initial enablement from whatever the layout gives the boxes. loadConnectionSettings
    // in onResume sets the real values and repeats this computation.
    if (customSettingsCheckBox.isChecked())
    {
      addressOverruleCheckBox.setEnabled(true);
      portOverruleCheckBox.setEnabled(true);
      spAddressOverruleCheckBox.setEnabled(true);
      gatewayOverruleCheckBox.setEnabled(true);
      vtpProxyOverruleCheckBox.setEnabled(true);
      sslVtpOverruleCheckBox.setEnabled(true);

      serverAddressEdit.setEnabled(addressOverruleCheckBox.isChecked());
      serverPortEdit.setEnabled(portOverruleCheckBox.isChecked());
      spAddressEdit.setEnabled(spAddressOverruleCheckBox.isChecked());
      gatewayEdit.setEnabled(gatewayOverruleCheckBox.isChecked());
      vtpProxyEdit.setEnabled(vtpProxyOverruleCheckBox.isChecked());
      sslCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
      vtpCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
    }
    else
    {
      serverAddressEdit.setEnabled(false);
      serverPortEdit.setEnabled(false);
      spAddressEdit.setEnabled(false);
      gatewayEdit.setEnabled(false);
      vtpProxyEdit.setEnabled(false);
      addressOverruleCheckBox.setEnabled(false);
      portOverruleCheckBox.setEnabled(false);
      spAddressOverruleCheckBox.setEnabled(false);
      gatewayOverruleCheckBox.setEnabled(false);
      vtpProxyOverruleCheckBox.setEnabled(false);
      sslVtpOverruleCheckBox.setEnabled(false);
      sslCheckBox.setEnabled(false);
      vtpCheckBox.setEnabled(false);
    }
  }

	private void setupEventListButton(View rootView)
	{
		// Setup failures are logged and leave the button inert. Click failures, such as a null
		// display callback, are logged separately inside the handler.
		try {
			Button eventListButton = (Button) rootView.findViewById(R.id.ButtonShowEventList);
			eventListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						showEventList();
					}catch (Throwable T) { Logger.logException("MobileVoip", "", T); }
				}
			});
		}catch (Throwable T) { Logger.logThrowable("mobilevoip", T); }
	}

	private void setupOverviewButton(View rootView)
	{
		try {
			Button overviewButton = (Button) rootView.findViewById(R.id.ButtonShowOverview);
			overviewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Opens the overview as a new detail fragment with no arguments, with this
						// fragment as the source and Boolean.FALSE as the last argument.
						m_onItemSelectedListener.onDisplayDetailFragment(null, DebugSettingsFragment.this, new OverviewDetailFragment(), null, Boolean.FALSE);
					}catch (Throwable T) { Logger.logException("MobileVoip", "", T); }
				}
			});
		}catch (Throwable T) { Logger.logThrowable("mobilevoip", T); }
	}

  /**
   * This routine sets up the button and the handler for the Test Audio Button
   * @param rootView : the view
   */
  private void setupAudioTestButton(View rootView) {
    audioTestButton = (Button) rootView.findViewById(R.id.ButtonTestAudio);
    audioTestButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The test call runs under the engine lock. TraceLog.begin and end bracket it inside the
        // lock, and the finally releases both even if TestFunction throws.
        CLock.getInstance().myLock();
        TraceLog.begin();
        try {
          CGarleLin.getInstance().TestFunction();
        } finally {
          TraceLog.end();
          CLock.getInstance().myUnlock();
        }
      }
    });
  }

  /**
   * This routine sets up the start timer button, clicking this button starts the timer
   * for the amount of time specified by the SetTime parameter. When the time expires, the
   * test timer is switched off again.
   * @param rootView : the view
   */
  private void setupTimerSection(View rootView)
	{
		setTimeEdit = (EditText) rootView.findViewById(R.id.inputSetTime);
		timerStartButton = (Button) rootView.findViewById(R.id.ButtonTimerStart);
		timerStartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CLock.getInstance().myLock();
				try
				{
					// Integer.decode reads the text as milliseconds and accepts hex and octal
					// forms, so "5000" runs for 5 s and "0x10" runs for 16 ms. The 1 ms tick
					// interval does nothing because onTick is empty. Text that fails to parse
					// throws before any timer is created, and the empty catch swallows it.
					countDownTimer = new CountDownTimer(Integer.decode(setTimeEdit.getText().toString()), 1)
					{				
						@Override
						public void onTick(long millisUntilFinished)
						{
						}
				
						@Override
						public void onFinish()
						{
							// onFinish runs later on the timer's thread, outside the click's lock,
							// so it takes the lock again before clearing the app's test-timer
							// flag.
							CLock.getInstance().myLock();
							try
							{
                getApp().testTimer.setRunning(false);
								countDownTimer.cancel();
							}
							catch (Throwable T) { }
							CLock.getInstance().myUnlock();
						}
					};
					
					countDownTimer.start();//starts the timer
          // The flag is set only after start succeeds. A parse failure leaves the flag and any
          // earlier timer as they were.
          getApp().testTimer.setRunning(true);
				}
				catch (Throwable T) {	}
				// The unlock sits after the catch, so it runs on both the success path and the
				// swallowed-failure path.
				CLock.getInstance().myUnlock();
			}
		});
	}





	private void setupTraceSettings(View rootView)
	{
		logCatTraceCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_logcattrace);
		fileTraceCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_filetrace);
		networkTraceCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_networktrace);
		networkTraceAddressEdit = (EditText) rootView.findViewById(R.id.edittext_networktraces_adress);
		networkTracePortEdit = (EditText) rootView.findViewById(R.id.edittext_networktraces_port);

		// The fields are filled before the TextWatchers below are added, so showing the stored
		// address and port (default 7600) does not write them back or update the traces.
		networkTraceAddressEdit.setText(getApp().preferences.getGeneralString("NetworkTraces_IP", ""));
		networkTracePortEdit.setText(Integer.toString(getApp().preferences.getGeneralInt("NetworkTraces_port", 7600)));

		// The box is set before its listener is attached. Its stored state is shown without
		// rerunning the validation below.
		networkTraceCheckBox.setChecked(getApp().preferences.getGeneralBool("NetworkTraces_enabled", false));
		networkTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CLock.getInstance().myLock();
				TraceLog.begin();
				try
				{
					// Enabling requires a non-empty address and a port that parses as an int. Each
					// failed check shows a toast, unchecks the box and returns, and the finally
					// still ends the trace and unlocks.
					if (isChecked == true)
					{
						if (networkTraceAddressEdit.getText().toString().isEmpty())
						{
							getApp().notifications.showToast("Before enabling network traces fill in the IP-adress field", Toast.LENGTH_SHORT, Gravity.CENTER);
							// Unchecking here changes the state, so the listener fires again with
							// false. That nested call stores NetworkTraces_enabled as false and
							// updates the network traces before this call returns.
							networkTraceCheckBox.setChecked(false);
							return;
						}
						if (networkTracePortEdit.getText().toString().isEmpty())
						{
							getApp().notifications.showToast("Before enabling network traces fill in the port field", Toast.LENGTH_SHORT, Gravity.CENTER);
							networkTraceCheckBox.setChecked(false);
							return;
						}

						// Port text that does not parse, such as "76x", unchecks the box again
						// before anything is stored. The finally still releases the lock.
						int port;
						try
						{
							port = Integer.parseInt(networkTracePortEdit.getText().toString());
						}
						catch (NumberFormatException e)
						{
							getApp().notifications.showToast("Before enabling network traces fill in a valid port", Toast.LENGTH_SHORT, Gravity.CENTER);
							networkTraceCheckBox.setChecked(false);
							return;
						}

						// Address and port are saved together with the enabled flag, so
						// updateNetworkTraces sees a complete, consistent set of values.
						getApp().preferences.setGeneralString("NetworkTraces_IP", networkTraceAddressEdit.getText().toString());
						getApp().preferences.setGeneralInt("NetworkTraces_port", port);
						getApp().preferences.setGeneralBool("NetworkTraces_enabled", true);

						TraceSettings.getInstance().updateNetworkTraces();
					}
					else
					{
						// Also reached when the nested call above unchecks the box. Setting an
						// already-unchecked box does not fire the listener again.
						networkTraceCheckBox.setChecked(false);
						getApp().preferences.setGeneralBool("NetworkTraces_enabled", false);
						TraceSettings.getInstance().updateNetworkTraces();
					}
				}
				finally
				{
					TraceLog.end();
					CLock.getInstance().myUnlock();
				}
			}
		});

		// Logcat traces default to on, unlike file and network traces. The stored value is shown
		// before the listener is attached.
		logCatTraceCheckBox.setChecked(getApp().preferences.getGeneralBool("LogCatTraces_enabled", true));
		logCatTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CLock.getInstance().myLock();
				TraceLog.begin();
				try
				{
					// The box state is stored as is, and TraceSettings then rereads it. File
					// traces below follow the same pattern.
					getApp().preferences.setGeneralBool("LogCatTraces_enabled", isChecked);
					TraceSettings.getInstance().updateLogCatTraces();
				}
				finally
				{
					TraceLog.end();
					CLock.getInstance().myUnlock();
				}
			}
		});

		fileTraceCheckBox.setChecked(getApp().preferences.getGeneralBool("FileTraces_enabled", false));
		fileTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				CLock.getInstance().myLock();
				TraceLog.begin();
				try
				{
					getApp().preferences.setGeneralBool("FileTraces_enabled", isChecked);
					TraceSettings.getInstance().updateFileTraces();
				}
				finally
				{
					TraceLog.end();
					CLock.getInstance().myUnlock();
				}
			}
		});


		// Every edit stores the address and updates network traces, whether or not the network
		// trace box is checked. An empty field is stored as an empty string.
		networkTraceAddressEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				CLock.getInstance().myLock();
				TraceLog.begin();
				try
				{
					getApp().preferences.setGeneralString("NetworkTraces_IP", networkTraceAddressEdit.getText().toString());
					TraceSettings.getInstance().updateNetworkTraces();
				}
				finally
				{
					TraceLog.end();
					CLock.getInstance().myUnlock();
				}
			}
		});

		networkTracePortEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				CLock.getInstance().myLock();
				TraceLog.begin();
				try
				{
					int port;
					try
					{
						// Text that does not parse, including an empty field during editing,
						// returns early. The last valid port stays stored, and the finally still
						// unlocks.
						port = Integer.parseInt(networkTracePortEdit.getText().toString());
					}
					catch (NumberFormatException e)
					{
						return;
					}
					getApp().preferences.setGeneralInt("NetworkTraces_port", port);
					TraceSettings.getInstance().updateNetworkTraces();
				}
				finally
				{
					TraceLog.end();
					CLock.getInstance().myUnlock();
				}
			}
		});
	}

  /**
   * This method sets up the UDP Disruption button and related fields
   * @param rootView this view
   */
  private void setupUdpDisruption(View rootView)
	{
		udpDelayEdit = (EditText) rootView.findViewById(R.id.inputSetUdpDiruptionDelay);
		udpDurationEdit = (EditText) rootView.findViewById(R.id.inputSetUdpDiruptionDuration);
		
		
		Button startUdpDiruption = (Button) rootView.findViewById(R.id.ButtonetUdpDiruptionSet);
		startUdpDiruption.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CLock.getInstance().myLock();
				try
				{
					// Both values go through Integer.decode, so hex such as "0x3E8" (1000) is
					// accepted. A parse failure skips setUdpMonitor, and the catch only logs it.
					int delay = Integer.decode(udpDelayEdit.getText().toString());
					int duration = Integer.decode(udpDurationEdit.getText().toString());
					getApp().testCalls.setUdpMonitor(delay, duration);
				}
				catch (Throwable T)
				{
					// If logging itself throws, the lock is released before rethrowing, because
					// the unlock after the catch would otherwise be skipped.
					try { Logger.logThrowable("SetTestCallUdpDisruption", T); }
					catch (Throwable T2) { CLock.getInstance().myUnlock(); throw T2; }
				}
				// Reached after success or after a logged failure, so the lock is released exactly
				// once on each path.
				CLock.getInstance().myUnlock();				
			}
		});
		
		Button clearUdpDiruption = (Button) rootView.findViewById(R.id.ButtonetUdpDiruptionClear);
		clearUdpDiruption.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CLock.getInstance().myLock();
				try
				{				
					// Delay and duration of zero clear the UDP monitor. The same lock and
					// error-handling pattern as the set button applies.
					getApp().testCalls.setUdpMonitor(0, 0);
				}
				catch (Throwable T)
				{
					try { Logger.logThrowable("SetTestCallUdpDisruption CLEAR", T); }
					catch (Throwable T2) { CLock.getInstance().myUnlock(); throw T2; }
				}
				CLock.getInstance().myUnlock();				
			}
		});
	}
	
	public void showEventList()
	{
		// The value read from a new CUniqueNr is passed as ClientId, together with the Events list
		// type, to the event list fragment.
		String uniqueIdString = new IConfigurationStorage.CUniqueNr().sNumber;
		
		Bundle arguments = new Bundle();
		arguments.putInt("ListType", EventListType.Events.m_iValue);
		arguments.putString("ClientId", uniqueIdString);
		m_onItemSelectedListener.onDisplayDetailFragment(arguments, this, new EventListDetailFragment(), null, Boolean.FALSE);
	}
	
  /**
   * Copies the stored test-connection values and the enforced codec into the widgets. It depends
   * on setupServerSettings, setupUdpDisruption and setupCodecSpinner having bound the fields and
   * filled codecList.
   */
  public void loadConnectionSettings()
  {
    CLock.getInstance().myLock();
    try
    {
      Connections.TestConnectionServer connectionServerSettings = Connections.getInstance().GetTestConnectionServer();
      Connections.TestServiceProcessor sp = Connections.getInstance().GetTestServiceProcessor();
      Connections.TestVoipGateway gateway = Connections.getInstance().GetTestVoipGateway();


      // setChecked fires the enablement listeners while the values load. The enablement block
      // after the lock recomputes everything from the final checked states.
      customSettingsCheckBox.setChecked(connectionServerSettings.use_custom_settings);

      serverAddressEdit.setText(connectionServerSettings.address);
      addressOverruleCheckBox.setChecked(connectionServerSettings.overrule_address);
      serverPortEdit.setText(Integer.toString(connectionServerSettings.port));
      portOverruleCheckBox.setChecked(connectionServerSettings.overrule_port);

      spAddressEdit.setText(sp.address);
      spAddressOverruleCheckBox.setChecked(sp.overrule_address);

      gatewayEdit.setText(gateway.address);
      gatewayOverruleCheckBox.setChecked(gateway.overrule_address);

      vtpProxyEdit.setText(connectionServerSettings.vtpProxy);
      vtpProxyOverruleCheckBox.setChecked(connectionServerSettings.overrule_vtpProxy);
      sslCheckBox.setChecked(connectionServerSettings.ssl);
      vtpCheckBox.setChecked(connectionServerSettings.vtp);
      sslVtpOverruleCheckBox.setChecked(connectionServerSettings.overrule_ssl_vtp);

      // The delay field shows getTimeoutMs and the duration field shows getRetryMs of the active
      // monitor. With no monitor, both show 0.
      CallEventListener.MonitorInfo udpDisruption = getApp().testCalls.getActiveCallTimer();
      if (udpDisruption != null)
      {
        udpDelayEdit.setText(Integer.toString(udpDisruption.getTimeoutMs()));
        udpDurationEdit.setText(Integer.toString(udpDisruption.getRetryMs()));
      }
      else
      {
        udpDelayEdit.setText("0");
        udpDurationEdit.setText("0");
      }


      Media.TCodec enforcedCodec = CallControl.getInstance().GetEnforcedCodec();
      if (enforcedCodec != null)
      {
        if (codecCheckBox != null)
        {
          codecCheckBox.setChecked(true);
        }

        // The first codec whose codec id, data rate, frame time and sample rate all match is
        // selected. If none matches, the box is checked but the spinner keeps its current
        // position.
        for (int i=0; i<codecList.size(); i++)
        {
          Media.TCodec c = (Media.TCodec) codecList.get(i);
          if ((enforcedCodec.getCodec() == c.getCodec()) &&
              (enforcedCodec.getDataRate() == c.getDataRate()) &&
              (enforcedCodec.getFrameTime() == c.getFrameTime()) &&
              (enforcedCodec.getSampleRate() == c.getSampleRate()))
          {
            if (codecSpinner != null)
            {
              // The false argument selects without animation.
              codecSpinner.setSelection(i,false);
            }
            break;
          }
        }
      }
      else
      {
        if (codecCheckBox != null)
        {
          codecCheckBox.setChecked(false);
        }
      }
      

    }
    finally
    {
      CLock.getInstance().myUnlock();
    }
    
    // Runs after the lock is released and touches only widgets. It mirrors the custom-settings
    // listener, so the enablement matches the loaded values.
    if (customSettingsCheckBox.isChecked())
    {
      serverAddressEdit.setEnabled(addressOverruleCheckBox.isChecked());
      serverPortEdit.setEnabled(portOverruleCheckBox.isChecked());
      spAddressEdit.setEnabled(spAddressOverruleCheckBox.isChecked());
      gatewayEdit.setEnabled(gatewayOverruleCheckBox.isChecked());
      vtpProxyEdit.setEnabled(vtpProxyOverruleCheckBox.isChecked());
      sslCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
      vtpCheckBox.setEnabled(sslVtpOverruleCheckBox.isChecked());
    }
   else
    {
      serverAddressEdit.setEnabled(false);
      serverPortEdit.setEnabled(false);
      spAddressEdit.setEnabled(false);
      gatewayEdit.setEnabled(false);
      vtpProxyEdit.setEnabled(false);
      addressOverruleCheckBox.setEnabled(false);
      portOverruleCheckBox.setEnabled(false);
      spAddressOverruleCheckBox.setEnabled(false);
      gatewayOverruleCheckBox.setEnabled(false);
      vtpProxyOverruleCheckBox.setEnabled(false);
      sslVtpOverruleCheckBox.setEnabled(false);
      sslCheckBox.setEnabled(false);
      vtpCheckBox.setEnabled(false);
    }
  }

  /**
   * Runs on every onPause. Connection values are compared first, and the enforced codec is set or
   * reset each time.
   */
  public void saveConnectionSettings()
  {
    CLock.getInstance().myLock();
    try
    {
      Connections.TestConnectionServer connectionServerSettings = Connections.getInstance().GetTestConnectionServer();
      Connections.TestServiceProcessor sp = Connections.getInstance().GetTestServiceProcessor();
      Connections.TestVoipGateway gateway = Connections.getInstance().GetTestVoipGateway();

      // The server, service processor and gateway are written only when some shown value differs
      // from the stored one. Integer.decode reads "0x1F" as 31 and "010" as 8 (octal). Empty or
      // non-numeric port text keeps the stored port.
      int port;
      try
      {
        port = Integer.decode(serverPortEdit.getText().toString()).intValue();
      }
      catch (NumberFormatException e)
      {
        port = connectionServerSettings.port;
      }
      // Any single difference triggers a rewrite of all three records: server, service processor
      // and gateway. Each record receives the same use_custom_settings flag.
      if ((customSettingsCheckBox.isChecked() != connectionServerSettings.use_custom_settings) ||
          (serverAddressEdit.getText().toString().compareTo(connectionServerSettings.address)) != 0 ||
          (addressOverruleCheckBox.isChecked() != connectionServerSettings.overrule_address) ||
          (port != connectionServerSettings.port) ||
          (portOverruleCheckBox.isChecked() != connectionServerSettings.overrule_port) ||
          (spAddressEdit.getText().toString().compareTo(sp.address)) != 0 ||
          (spAddressOverruleCheckBox.isChecked() != sp.overrule_address) ||
          (gatewayEdit.getText().toString().compareTo(gateway.address)) != 0 ||
          (gatewayOverruleCheckBox.isChecked() != gateway.overrule_address) ||
          (vtpProxyEdit.getText().toString().compareTo(connectionServerSettings.vtpProxy)) != 0 ||
          (vtpProxyOverruleCheckBox.isChecked() != connectionServerSettings.overrule_vtpProxy) ||
          (sslCheckBox.isChecked() != connectionServerSettings.ssl) ||
          (vtpCheckBox.isChecked() != connectionServerSettings.vtp) ||
          (sslVtpOverruleCheckBox.isChecked() != connectionServerSettings.overrule_ssl_vtp))
      {
        Connections.getInstance().SetTestConnectionServer(customSettingsCheckBox.isChecked(),
                                                          serverAddressEdit.getText().toString(), addressOverruleCheckBox.isChecked(),
                                                          port, portOverruleCheckBox.isChecked(),
                                                          vtpProxyEdit.getText().toString(), vtpProxyOverruleCheckBox.isChecked(),
                                                          sslCheckBox.isChecked(), vtpCheckBox.isChecked(), sslVtpOverruleCheckBox.isChecked());

        Connections.getInstance().SetTestServiceProcessor(customSettingsCheckBox.isChecked(), spAddressEdit.getText().toString(), spAddressOverruleCheckBox.isChecked());
        Connections.getInstance().SetTestVoipGateway(customSettingsCheckBox.isChecked(), gatewayEdit.getText().toString(), gatewayOverruleCheckBox.isChecked());
      }

      // An unchecked or absent codec box resets the enforced codec on every save. A checked box
      // enforces whatever item the spinner currently has selected.
      if (codecCheckBox != null && codecCheckBox.isChecked() && codecSpinner != null)
      {
        Media.TCodec selectedCodec = (Media.TCodec) codecSpinner.getSelectedItem();
        CallControl.getInstance().SetEnforcedCodec(selectedCodec);
      }
      else
      {
        CallControl.getInstance().ResetEnforcedCodec();
      }
    }
    finally
    {
      CLock.getInstance().myUnlock();
    }
  }


	@Override
  public void onPause()
  {
  	super.onPause();
    // Saving happens after super.onPause, each time the fragment leaves the foreground, so edits
    // persist without an explicit save action.
    saveConnectionSettings();
  }

  @Override
  public void onResume()
  {
  	super.onResume();
    // Widgets are reloaded on every resume, which replaces any unsaved text with the stored
    // values. The title from the constructor is then shown.
    loadConnectionSettings();
    getBaseActivity().getSupportActionBar().setTitle(mTitle);
  }

  @Override
  public void showMainPane()
  {
		// Does nothing before the view exists or after it is destroyed, and nothing if the layout
		// has no main_pane.
		if (getView() != null)
		{
			View layout = getView().findViewById(R.id.main_pane);
			if (layout != null)
				layout.setVisibility(View.VISIBLE);
  	}
  }
  
  @Override
  public void hideMainPane()
  {
  	if (getView() != null)
		{
			View layout = getView().findViewById(R.id.main_pane);
			if (layout != null)
				layout.setVisibility(View.GONE);
  	}
  }

  public void setupMicRecording(View rootView)
  {
    micRecordCheckBox = (CheckBox) rootView.findViewById(R.id.RecordMic_checkbox);
    // The stored value is shown before the listener is attached. Later toggles store only the
    // preference and notify no other component here.
    micRecordCheckBox.setChecked(getApp().preferences.getGeneralBool("EnableMicRecording", false));
    micRecordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        CLock.getInstance().myLock();
        TraceLog.begin();
        try
        {
          getApp().preferences.setGeneralBool("EnableMicRecording", isChecked);
        }
        finally
        {
          TraceLog.end();
          CLock.getInstance().myUnlock();
        }
      }
    });

  }




}
