/*
 * Start screen with two buttons: one opens LoginActivity and the other opens RegisterActivity.
 * initValues also loads the private "tokenClientData" preferences into settingsClient, and the
 * menu inflates menu_nothing.
 */
package com.quavania.layout;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.quavania.R;

public class HomepageActivity extends Activity {

	protected static String TAG = null;
	HomepageActivity that = null;

	Button registerButton;
	Button subscribeButton;
	protected SharedPreferences settingsClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Initialisation
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because Android rejects window
		// features requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);

		initValues();
		initView();

		// The button bound to button_suscribe leads to login, not registration.
		subscribeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomepageActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});

		// The button bound to button_register opens the registration screen.
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomepageActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

	}

	public void initValues() {
		TAG = this.getClass().getSimpleName();
		that = this;
		settingsClient = getSharedPreferences("tokenClientData", MODE_PRIVATE);
	}

	private void initView() {
		registerButton = (Button)findViewById(R.id.button_register);
		subscribeButton = (Button)findViewById(R.id.button_suscribe);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_nothing, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}



}
