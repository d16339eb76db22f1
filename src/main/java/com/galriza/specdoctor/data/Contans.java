/*
 * Shared-preferences file name and the key names used to store login state and the current user
 * id, plus a login timeout value.
 */
package com.galriza.specdoctor.data;

public interface Contans {
	public final static String PERFERENCE_NAME = "spec_doctor_sharedPreference";
	public final static String IS_LOGIN = "is_login";
	public static final String USER_ID = "user_id";
	public static final String MODEL_ID="model_id";
	public final static String IS_FRIST_LOGIN = "is_frist";
	public final static String LAST_LOGIN_TIME = "last_login_time";
	/** 登录超时时间 */
	public final static int USER_LOGIN_STATUS_TIME_OUT = 15;

}
