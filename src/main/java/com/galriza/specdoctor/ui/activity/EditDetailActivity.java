/*
 * Reuses EditTitleActivity's screen and save flow for the profile introduction. Only the label
 * changes, along with the UserInfo field read and written and which argument of upDateUserInfo
 * carries the text.
 */
package com.galriza.specdoctor.ui.activity;

import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.wjq.lib.http.JsonHttpResponseHandler;

/**
 * 编辑个人简介（UserInfo.introduce，服务器字段 resume）
 */
public class EditDetailActivity extends EditTitleActivity {

	@Override
	protected String getLabel() {
		return "个人简介";
	}

	@Override
	protected String getValue() {
		return SpecDoctorApplication.app.getUserInfo().introduce;
	}

	@Override
	protected void setValue(String value) {
		SpecDoctorApplication.app.getUserInfo().introduce = value;
	}

	@Override
	protected void upload(String value, JsonHttpResponseHandler handler) {
		HttpRequestApi.upDateUserInfo(getAuth(), "", "", value, handler);
	}
}
