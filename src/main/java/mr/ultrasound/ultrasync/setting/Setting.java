/*
 * A settings screen for two values kept in the "setting" preference file: which player to use (1
 * built-in, 2 system) and the device name. A name change is passed to native updateName before it
 * is saved. onCreate runs findViews, addListeners and init in that order. The radio listener is
 * therefore live when init checks the stored player, but saveWhichPlayer writes and toasts only
 * when the value differs, so startup stays silent. The default name is "MedSight-" plus an
 * 8-character id that getUniqueId derives once and caches in a separate "PREFS_ID" file.
 */
package mr.ultrasound.ultrasync.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.UUID;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.UnitTest;
import mr.ultrasound.ultrasync.tool.MyBaseActivity;
import mr.ultrasound.ultrasync.tool.MyToast;

public class Setting extends MyBaseActivity
{
	public final static String SETTING = "setting";
	public final static String WHICH_PLAYER = "which_player";
	public final static String DEVICE_NAME = "device_name";

	private RadioGroup setting_player;
	private RadioButton player_default, player_system;
	private EditText device_name;
	private Button config_yes, config_default, unit_test;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		findViews();
		addListeners();
		init();
	}

	private void findViews()
	{
		setting_player = (RadioGroup) findViewById(R.id.setting_player);
		player_default = (RadioButton) findViewById(R.id.player_default);
		player_system = (RadioButton) findViewById(R.id.player_system);
		device_name = (EditText) findViewById(R.id.device_name);
		config_yes = (Button) findViewById(R.id.config_yes);
		config_default = (Button) findViewById(R.id.config_default);
		unit_test = (Button) findViewById(R.id.unit_test);
	}

	private void addListeners()
	{
		// The checked id maps to 1 only for player_default; any other id maps to 2.
		setting_player
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						// 1: built-in player, 2: system player.
						saveWhichPlayer((player_default.getId() == checkedId ? 1
								: 2));
					}
				});

		device_name
				.setOnEditorActionListener(new EditText.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event)
					{
						// Only the Done action is handled; returning false for other actions
						// leaves them to the default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE)
						{
							// hide softkeyboard.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									device_name.getWindowToken(), 0);

							setName();
							return true;
						}
						return false;
					}
				});

		config_yes.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setName();
			}
		});

		config_default.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The field is always reset to the default name, but native code and storage are
				// updated only when the stored name differs.
				String name = "MedSight-" + getUniqueId();
				device_name.setText(name);

				// save default name to settings if needed.
				SharedPreferences settings = getSharedPreferences(SETTING, Context.MODE_PRIVATE);
				// A missing key reads as "", which can never equal the non-empty default, so a
				// first reset always saves.
				String tmp_name = settings.getString(DEVICE_NAME, "");
				if (tmp_name.equals(name) == false)
				{
					// Native code is told first, then the name is committed, matching setName.
					updateName(name);

					SharedPreferences.Editor editor = settings.edit();
					editor.putString(DEVICE_NAME, name);
					editor.commit();

					MyToast.Toast(Setting.this, R.string.device_name_set);
				}
			}
		});

		unit_test.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UnitTest.process();
			}
		});

		// The button is hidden, so UnitTest.process cannot be reached from the screen even though
		// the listener is attached.
		unit_test.setVisibility(View.GONE);
	}

	/**
	 * buildIn is 1 or 2. An unset value reads as 1, so choosing the built-in player on a fresh
	 * install writes nothing and shows no toast.
	 */
	private void saveWhichPlayer(int buildIn)
	{
		SharedPreferences settings = getSharedPreferences(SETTING, Context.MODE_PRIVATE);
		int which = settings.getInt(WHICH_PLAYER, 1);
		if (which != buildIn)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(WHICH_PLAYER, buildIn);
			editor.commit();

			MyToast.Toast(this, R.string.player_setted);
		}
	}

	private void setName()
	{
		// Trimming makes a whitespace-only entry count as empty, so it is rejected with a toast
		// and nothing is saved.
		String input_name = device_name.getText().toString().trim();
		if (input_name.isEmpty())
			MyToast.Toast(this, R.string.device_name_empty);
		else
		{
			SharedPreferences settings = getSharedPreferences(SETTING, Context.MODE_PRIVATE);
			String tmp_name = settings.getString(DEVICE_NAME, "");
			// Re-entering the saved name does nothing: no native call, no write, no toast.
			if (tmp_name.equals(input_name) == false)
			{
				updateName(input_name);

				SharedPreferences.Editor editor = settings.edit();
				editor.putString(DEVICE_NAME, input_name);
				editor.commit();

				MyToast.Toast(this, R.string.device_name_set);
			}
		}
	}

	private void init()
	{
		SharedPreferences settings = getSharedPreferences(SETTING, Context.MODE_PRIVATE);

		int which = settings.getInt(WHICH_PLAYER, 1);
		// A stored value other than 1 or 2 leaves both radio buttons unchecked.
		if (which == 1)
			player_default.setChecked(true);
		else if (which == 2)
			player_system.setChecked(true);

		// The default name also caps input length. The id is 8 characters, so the limit is 9 + 8 =
		// 17.
		String tmp_name = "MedSight-" + getUniqueId();

		device_name.setFilters(new InputFilter[]
		{ new InputFilter.LengthFilter(tmp_name.length()) });

		// get device_name from setting, if no device_name in setting,
		// save tmp_name to setting.
		String name = settings.getString(DEVICE_NAME, "");
		// A first run saves the default name but does not call updateName here.
		if (name.isEmpty())
		{
			// initial device_name.
			name = tmp_name;

			SharedPreferences.Editor editor = settings.edit();
			editor.putString(DEVICE_NAME, name);
			editor.commit();
		}

		device_name.setText(name);
	}

	/**
	 * The result is cached under PREFS_DEVICE_ID, so only the first call computes it. That call
	 * hashes "Sight" plus ANDROID_ID into a name-based UUID, then keeps characters 0-1, 6-7, 10-11
	 * and 15-16 of its string form. For example, "12345678-9abc-def0-..." gives "12" + "78" + "ab"
	 * + "ef" = "1278abef".
	 */
	public String getUniqueId()
	{
		// get this device's unique id.
		final SharedPreferences prefs = getSharedPreferences("PREFS_ID",
				Context.MODE_PRIVATE);
		final String PREFS_DEVICE_ID = "PREFS_DEVICE_ID";

		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null)
		{
			String str = "Sight"
					+ Settings.Secure
							.getString(getContentResolver(),
									Settings.Secure.ANDROID_ID);

			UUID uuid = null;
			try
			{
				uuid = UUID.nameUUIDFromBytes(str.getBytes("utf8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			id = uuid.toString();
			// A UUID string is 36 characters long, so this branch runs and the id becomes 8 hex
			// digits.
			if (id.length() >= 17)
				id = id.substring(0, 2) + id.substring(6, 8)
						+ id.substring(10, 12) + id.substring(15, 17);

			// Saving the id keeps the default name stable across later launches.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		return id;
	}

	// native method.
	private native void updateName(String name);
}
