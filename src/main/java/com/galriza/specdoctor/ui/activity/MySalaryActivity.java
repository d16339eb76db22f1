/*
 * Only displays the activity_my_salary layout; unlike the other screens, it extends
 * FragmentActivity rather than BaseActivity.
 */
package com.galriza.specdoctor.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galriza.specdoctor.R;

public class MySalaryActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_salary);

	}
}
