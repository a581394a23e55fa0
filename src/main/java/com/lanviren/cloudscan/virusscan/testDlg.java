package com.lanviren.cloudscan.virusscan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanviren.cloudscan.R;

/**
 * The warning MyService shows when a newly installed app matches the virus list; the app's name
 * comes in the "appname" extra.
 */
public class testDlg extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_dlg);
		((TextView) findViewById(R.id.virus_warning_text)).setText(
				getString(R.string.virus_warning, getIntent().getStringExtra("appname")));
		findViewById(R.id.virus_warning_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
