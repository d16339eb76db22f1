package com.galriza.specdoctor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Every screen of the app: it keeps itself in SpecDoctorApplication.mList while it lives, so that
 * exitLogin can close them all and the kicked-offline dialog finds the top one.
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SpecDoctorApplication.mList.add(this);
	}

	@Override
	protected void onDestroy() {
		SpecDoctorApplication.mList.remove(this);
		super.onDestroy();
	}

	/** The auth that the login stored, sent with every API call. */
	public String getAuth() {
		return SpecDoctorApplication.app.getAuth();
	}
}
