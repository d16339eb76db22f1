/*
 * Holds the logged-in doctor's profile and moves it between the application object and the
 * key-value store as JSON under the key user_<id>. loadLoginUser replaces the application's
 * UserInfo with a fresh object and fills a subset of fields from the stored JSON. saveUser writes
 * that same subset back. Both use the same JSON keys, several of which differ from the field
 * names: title is doctor_grade, unit_name is hospital_name, introduce is resume and be_good_at is
 * speciality. Fields outside that subset are not persisted by this class.
 */
package com.galriza.specdoctor.data;

import android.text.TextUtils;

import com.galriza.specdoctor.SpecDoctorApplication;
import com.wjq.lib.util.ValueStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户实体类
 */
public class UserInfo {

	/**
	 * 用户id
	 */
	public int id;
	/**
	 * Defaults to -1, the same value getUserInfo passes when no user id is stored.
	 */
	public int user_id = -1;
	public String unit_name;//所在单位名称
	public int unit;//所在单位编号
	public String title;//职称
	public String introduce;//个人简介
	public String be_good_at;//擅长
	public String level;
	public int patient_nums;
	public String push_notification_num;
	public String realname;//真是姓名
	public String mobile;
	public String avatar;//头像
	public String bank_card_address;//银行卡开户行地址
	public String bank_card_no;//银行帐号
	public String bank_card_host;//银行户主
	public String city;
	public String province;
	public String district;

	public int age;
	public String card_no;
	public int deleted;
	public int gender;
	public int area_id;
	public int hospital_id;
	public String department_name;
	public int created;
	public String departments;
	public String address;
	public int ssoid;
	public String password;
	public int isadmin;
	public int department_id;
	public int rank;
	public int license;


	private static final Object deviceAddress = null;

	public static void loadLoginUser(int userId) {
		// The new object must be installed first, because the getUserInfo calls below then find a
		// non-null field and return it instead of calling back into loadLoginUser.
		SpecDoctorApplication.app.setUserInfo(new UserInfo());
		String userStr = ValueStorage.getString("user_" + userId);
		// With nothing stored, only user_id is set and every other field keeps its default (null
		// or 0).
		if (TextUtils.isEmpty(userStr)) {
			SpecDoctorApplication.app.getUserInfo().user_id = userId;
		} else {
			try {
				JSONObject _user = new JSONObject(userStr);
				// getInt and getString throw JSONException for a missing key, so fields assigned
				// before the failing key keep their values and the rest stay null; for example, a
				// record lacking mobile leaves title through department_name unset.
				SpecDoctorApplication.app.getUserInfo().user_id = _user.getInt("user_id");
				SpecDoctorApplication.app.getUserInfo().avatar = _user.getString("avatar");
				SpecDoctorApplication.app.getUserInfo().realname = _user.getString("realname");
				SpecDoctorApplication.app.getUserInfo().bank_card_address = _user.getString("bank_card_address");
				SpecDoctorApplication.app.getUserInfo().bank_card_no = _user.getString("bank_card_no");
				SpecDoctorApplication.app.getUserInfo().bank_card_host = _user.getString("bank_card_host");
				SpecDoctorApplication.app.getUserInfo().mobile = _user.getString("mobile");
				SpecDoctorApplication.app.getUserInfo().title = _user.getString("doctor_grade");
				SpecDoctorApplication.app.getUserInfo().unit_name = _user.getString("hospital_name");
				SpecDoctorApplication.app.getUserInfo().introduce = _user.getString("resume");
				SpecDoctorApplication.app.getUserInfo().be_good_at = _user.getString("speciality");
				SpecDoctorApplication.app.getUserInfo().department_name = _user.getString("department_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    public static void saveUser() {
        // Serialises the same twelve fields loadLoginUser reads, under matching keys; put leaves
        // out a field that is null, and loadLoginUser then stops at that key when reading it back.
        if (SpecDoctorApplication.app.getUserInfo() != null) {
            JSONObject _user = new JSONObject();
            try {
                _user.put("user_id", SpecDoctorApplication.app.getUserInfo().user_id);
                _user.put("realname", SpecDoctorApplication.app.getUserInfo().realname);
                _user.put("bank_card_address", SpecDoctorApplication.app.getUserInfo().bank_card_address);
                _user.put("bank_card_host", SpecDoctorApplication.app.getUserInfo().bank_card_host);
				_user.put("bank_card_no", SpecDoctorApplication.app.getUserInfo().bank_card_no);

				_user.put("mobile", SpecDoctorApplication.app.getUserInfo().mobile);
                _user.put("doctor_grade", SpecDoctorApplication.app.getUserInfo().title);
                _user.put("hospital_name", SpecDoctorApplication.app.getUserInfo().unit_name);
                _user.put("resume", SpecDoctorApplication.app.getUserInfo().introduce);
                _user.put("speciality", SpecDoctorApplication.app.getUserInfo().be_good_at);
				_user.put("avatar", SpecDoctorApplication.app.getUserInfo().avatar);
                _user.put("department_name", SpecDoctorApplication.app.getUserInfo().department_name);
                // Stored where loadLoginUser reads it, so the edited profile survives a restart.
                ValueStorage.put("user_" + SpecDoctorApplication.app.getUserInfo().user_id, _user.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
