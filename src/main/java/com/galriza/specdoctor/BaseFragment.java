package com.galriza.specdoctor;

import android.support.v4.app.Fragment;

/**
 * The main screen's tabs.
 */
public class BaseFragment extends Fragment {

	/** The auth that the login stored, sent with every API call. */
	public String getAuth() {
		return SpecDoctorApplication.app.getAuth();
	}
}
