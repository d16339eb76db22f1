package com.galriza.specdoctor.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseFragment;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.data.UserInfo;
import com.galriza.specdoctor.network.Api;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.ui.activity.ListOfMembersActivity;
import com.galriza.specdoctor.ui.activity.MySalaryActivity;
import com.galriza.specdoctor.ui.activity.SettingsActivity;
import com.galriza.specdoctor.ui.activity.SpecDoctorInfoDetailActivity;
import com.galriza.specdoctor.ui.activity.SpecDoctorWebActivity;
import com.galriza.specdoctor.ui.activity.consultation.ConsultationListActivity;
import com.imageview.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.L;
import com.wjq.lib.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多模块
 */
public class MoreFragment extends BaseFragment implements
        OnClickListener {
    private DisplayImageOptions options;
    private String path;
    private View mRootView;
    private TextView tv_name, tv_level, tv_keshi, tv_count;
    private CircleImageView iv_header;
    private String avatar;
    private Dialog uploadDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.doctor_default_man_photo)
                .showImageOnFail(R.drawable.doctor_default_man_photo)
                .showStubImage(R.drawable.doctor_default_man_photo)
                .cacheInMemory(true).cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(100)).build();
        // 相机返回前进程被杀时，恢复照片路径
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    /**
     * 一级页面，通过onCreateView 方式创建
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_more, null);

            initViews(mRootView);
        }
        // 判断父布局是否有mRootView并进行相关操作
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        initDatas();
        super.onResume();
    }

    private void initDatas() {
        if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().avatar)
                && !SpecDoctorApplication.app.getUserInfo().avatar.equals("null")) {
            ImageLoader.getInstance().displayImage(
                    SpecDoctorApplication.app.getUserInfo().avatar, iv_header,
                    options);
        } else {
            if (SpecDoctorApplication.app.getUserInfo().gender == 1) {
                iv_header.setImageResource(R.drawable.doctor_default_man_photo);
            } else {
                iv_header
                        .setImageResource(R.drawable.doctor_default_women_photo);
            }
        }
        if (SpecDoctorApplication.app.getUserInfo() != null) {
            tv_name.setText(SpecDoctorApplication.app.getUserInfo().realname);
            if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().title)
                    && !SpecDoctorApplication.app.getUserInfo().title.equals("null")) {
                tv_level.setText(SpecDoctorApplication.app.getUserInfo().title);
            }
            if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().unit_name)
                    && !SpecDoctorApplication.app.getUserInfo().unit_name.equals("null")) {
                tv_keshi.setText(SpecDoctorApplication.app.getUserInfo().unit_name);
            } else {
                tv_keshi.setText("");
            }
            if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().department_name)
                    && !SpecDoctorApplication.app.getUserInfo().department_name
                    .equals("null")) {
                tv_keshi.setText(tv_keshi.getText().toString() + "  "
                        + SpecDoctorApplication.app.getUserInfo().department_name);
            }
        }
        HttpRequestApi.getSpecMsgNums(getAuth(), responseHandler);
    }

    private void initViews(View rootView) {
        TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        tv_title.setText("更多");

        ImageView iv_back = (ImageView) rootView.findViewById(R.id.btn_back);
        iv_back.setVisibility(View.GONE);

        View my_info = rootView.findViewById(R.id.my_info);
        iv_header = (CircleImageView) rootView.findViewById(R.id.my_pic);
        tv_name = (TextView) rootView.findViewById(R.id.tv_name);
        tv_level = (TextView) rootView.findViewById(R.id.tv_level);
        tv_keshi = (TextView) rootView.findViewById(R.id.tv_keshi);

        tv_count = (TextView) rootView.findViewById(R.id.tv_count);

        View my_huizhen = rootView.findViewById(R.id.my_huizhen);
        View my_salary = rootView.findViewById(R.id.my_salary);
        View my_chengjiu = rootView.findViewById(R.id.my_chengjiu);
        View my_money_detail = rootView.findViewById(R.id.my_money_detail);
        View my_setting = rootView.findViewById(R.id.my_setting);
        View my_members = rootView.findViewById(R.id.my_members);
        View my_message = rootView.findViewById(R.id.my_message);

        iv_back.setOnClickListener(this);
        my_info.setOnClickListener(this);
        iv_header.setOnClickListener(this);
        my_huizhen.setOnClickListener(this);
        my_salary.setOnClickListener(this);
        my_chengjiu.setOnClickListener(this);
        my_setting.setOnClickListener(this);
        my_money_detail.setOnClickListener(this);
        my_members.setOnClickListener(this);
        my_message.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_info:
                //跳转医生简介
                Intent intent = new Intent(getActivity(),
                        SpecDoctorInfoDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.my_pic:
                new PopupWindows(getActivity(), iv_header, iv_header);
                break;
            case R.id.my_huizhen:
                //跳转会诊列表
                Intent intent1 = new Intent(getActivity(),
                        ConsultationListActivity.class);
                startActivity(intent1);
                break;
            case R.id.my_members:
                //跳转成员管理
                Intent intent10 = new Intent(getActivity(),
                        ListOfMembersActivity.class);
                startActivity(intent10);
                break;
            case R.id.my_message:
                //跳转消息
                Intent intent11 = new Intent(getActivity(),
                        SpecDoctorWebActivity.class);
                intent11.putExtra("title", "我的消息");
                intent11.putExtra("url", Api.HOST_HTML5 + Api.H5_MY_MSG);
                startActivity(intent11);
                break;
            case R.id.my_salary:
                //跳转我的费用
                Intent intent2 = new Intent(getActivity(),
                        MySalaryActivity.class);
                startActivity(intent2);
                break;
            case R.id.my_money_detail:
                //跳转账户记录
                Intent intent4 = new Intent(getActivity(),
                        SpecDoctorWebActivity.class);
                intent4.putExtra("title", "账户记录");
                intent4.putExtra("url", Api.HOST_HTML5
                        + "/specialist/withdrawal_list");
                startActivity(intent4);
                break;
            case R.id.my_chengjiu:
                //跳转我的成就
                Intent intent3 = new Intent(getActivity(),
                        SpecDoctorWebActivity.class);
                intent3.putExtra("title", "我的成就");
                intent3.putExtra("url", Api.HOST_HTML5
                        + Api.H5_MY_CHENGJIU);
                startActivity(intent3);
                break;
            case R.id.my_setting:
                // 跳转设置
                Intent intent5 = new Intent(getActivity(),
                        SettingsActivity.class);
                getActivity().startActivityForResult(intent5, 0);
                getActivity().overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_left_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // 结果码为RESULT_OK时处理
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1:
                    Uri imgUri = Uri.parse("file://" + path);
                    if (imgUri != null) {
                        startPhotoZoom(imgUri);
                    }
                    break;
                case 2:
                    Uri uri = data.getData();
                    if (uri != null) {
                        startPhotoZoom(uri);
                    }
                    break;
                case 3:
                    sentPicToNext(data);
                    break;

                default:
                    break;
            }
        }
    }

    public void photo() {
        Intent openCameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        String saveDic = Environment.getExternalStorageDirectory()
                + "/photo/";
        File file = new File(saveDic);
        if (!file.exists()) {
            file.mkdir();
        }
        // 创建一个文件
        File file1 = new File(saveDic, String.valueOf(System
                .currentTimeMillis())
                + ".jpg");
        // 删除同名的旧文件
        if (file1.exists()) {
            file1.delete();
        }
        try {
            file1.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(),
                    "保存图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;

        }
        path = file1.getPath();
        // 将文件转换成uri
        Uri imageUri = Uri.fromFile(file1);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, 1);// 使用startActivityForResult方法开启一个activity，通过onActivityResult启动方式获取选取的图片
    }

    /**
     * 功能：启动系统裁剪效果图 <br>
     *
     * @param uri 待裁剪图片的uri
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", true);
        System.out.println("22================");
        startActivityForResult(intent, 3);
    }


    /**
     * 保存裁剪后的头像并上传 <br>
     */
    private void sentPicToNext(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");
            if (photo != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String name = dateFormat.format(new Date());
                String fileNmae = Environment.getExternalStorageDirectory().toString() + File.separator + "dong/image/"
                        + name + ".jpg";
                File myCaptureFile = new File(fileNmae);
                try {
                    // 检查是否有存储卡
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        // 判断文件路径是否存在
                        if (!myCaptureFile.getParentFile().exists()) {
                            // 不存在的话，创建一个
                            myCaptureFile.getParentFile().mkdirs();
                        }

                        BufferedOutputStream bos = new BufferedOutputStream(
                                new FileOutputStream(myCaptureFile));

                        try {
                            // 压缩图片(压缩格式，压缩率（范围是0-100，0表示高度压缩;100表示每压缩（高质量）,stream输出流))
                            photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                            bos.flush();
                        } finally {
                            bos.close();
                        }

                        //上传图片并刷新内容
                        avatar = fileNmae;
                        uploadDialog = ToastUtils.showToastDialogNoClose(
                                getActivity(), "正在上传头像...请稍后", Toast.LENGTH_LONG, true);
                        String auth = getActivity().getSharedPreferences(Contans.PERFERENCE_NAME, Context.MODE_PRIVATE).getString("auth", "");
                        HttpRequestApi.upDateUserInfo(auth, fileNmae, "", "", mRespondHandler);
                        ImageLoader.getInstance().displayImage("file://" + fileNmae, iv_header, options);
                    } else {
                        Toast toast = Toast.makeText(getActivity(), "保存失败，SD卡无效", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),
                            "保存图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),
                            "保存图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    JsonHttpResponseHandler mRespondHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            L.d(response.toString());
            uploadDialog.dismiss();
            try {
                if (response.getString("status").equals("ok")) {
                    SpecDoctorApplication.app.getUserInfo().avatar = "file://" + avatar;
                    UserInfo.saveUser();
                    ImageLoader.getInstance().displayImage("file://" + avatar, iv_header, options);
                    Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            uploadDialog.dismiss();
            Log.d("ttttttttttttttt", errorResponse + "");
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT).show();
            uploadDialog.dismiss();
        }
    };

    @SuppressWarnings("unused")
    public class PopupWindows extends PopupWindow {

        public PopupWindows(Context mContext, View parent, ImageView iv) {

            View view = View
                    .inflate(mContext, R.layout.item_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.push_bottom_in_2));

            setWidth(LayoutParams.FILL_PARENT);
            setHeight(LayoutParams.FILL_PARENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(iv, Gravity.BOTTOM, 0, 0);
            update();

            Button btnCamera = (Button) view
                    .findViewById(R.id.item_popupwindows_camera);
            btnCamera.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    photo();
                    dismiss();
                }
            });
            Button btnPhoto = (Button) view
                    .findViewById(R.id.item_popupwindows_Photo);
            btnPhoto.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent local = new Intent();
                    local.setType("image/*");
                    local.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(local, 2);
                    dismiss();
                }
            });
            Button btnCancel = (Button) view
                    .findViewById(R.id.item_popupwindows_cancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        public void onSuccess(JSONObject response) {
            try {
                if (response != null
                        && response.getString("status").equals("ok")) {//未读消息数的返回结果
                    int count = response.getInt("data");
                    if (count > 0) {
                        tv_count.setVisibility(View.VISIBLE);
                        tv_count.setText(count + "");
                    } else {
                        tv_count.setVisibility(View.GONE);
                    }
                } else if (response != null) {
                    ToastUtil.showToast(getActivity(),
                            response.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
