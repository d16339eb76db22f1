/*
 * Shows the signed-in user's profile fields and avatar from the application's shared user info,
 * and lets the user replace the avatar and upload it. A new picture arrives by one of two routes:
 * a camera capture in photo() followed by a square crop handled in onActivityResult, or a path
 * that onResume takes from SpecDoctorApplication.headPath after the popup opens
 * PhotoChooseActivity. Each route sets headPath, clears isSave and passes the file to ImageLoader,
 * whose listener draws it as a round bitmap. Leaving by the back button or back key runs check(),
 * which either finishes or offers to upload headPath; mRespondHandler then updates the cached user
 * info, the local User table and the RongIM user cache.
 */
package com.galriza.specdoctor.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.data.User;
import com.galriza.specdoctor.data.UserInfo;
import com.galriza.specdoctor.data.db.CommonDaoMaster;
import com.galriza.specdoctor.data.db.UserDao;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.ui.activity.photo.FileUtils;
import com.galriza.specdoctor.ui.activity.photo.PhotoChooseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ImageUtil;
import com.wjq.lib.util.L;
import com.wjq.lib.util.ToastUtils;

import io.rong.imkit.RongIM;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBackView;
    private TextView tvNickName, tvWork, tvDanWei,  tvPhone, tvAddress, tvDetail;
    private Dialog uploadDialog;

    private ImageView my_pic;
    /**
     * True while no new avatar is waiting to be uploaded; a new picture sets it false, and only an
     * "ok" upload reply sets it back to true.
     */
    private boolean isSave = true;

    /**
     * Local file path of the newest picked or cropped avatar, which is the file check() uploads.
     */
    private String headPath = "";
    /**
     * Display options built in onCreate and shared by every avatar load, so an empty URI shows the
     * launcher icon and results are cached in memory and on disk.
     */
    private DisplayImageOptions options;
    /**
     * Shared by the initial avatar load, the onResume load and the post-crop load, so each picture
     * gets the same rounded treatment.
     */
    private ImageLoadingListener imgLoaderListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Log.e("ddddd", "失败了");
        }

        // The image is scaled to a square whose side is the ImageView's measured height, then
        // rounded with a radius of half that side. If the view has not been measured yet (height
        // 0), nothing is drawn and the view keeps its current image.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            L.d("mAvatar.getMeasuredHeight():" + my_pic.getMeasuredHeight());
            if (loadedImage != null && my_pic.getMeasuredHeight() > 0) {
                Bitmap btm = Bitmap.createScaledBitmap(loadedImage, my_pic.getMeasuredHeight(), my_pic.getMeasuredHeight(), false);
                Bitmap btm1 = ImageUtil.toRoundBitmapWitchBord(btm, btm.getWidth() / 2, Color.WHITE);
                // The rounded copy is already made, so the scaled intermediate can be freed here. At
                // the same size createScaledBitmap hands back loadedImage itself, which the loader's
                // memory cache still holds.
                if (btm != loadedImage) {
                    btm.recycle();
                }
                // The view is cleared first so the old bitmap is released before the new one is
                // set.
                my_pic.setImageBitmap(null);
                my_pic.setImageBitmap(btm1);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    /**
     * Views and click listeners are set up before the loader options are built; the stored avatar
     * is loaded only when it is neither null nor empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);
        initViews();
        initEvents();
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                        // 缓存图片到内存中
                .cacheInMemory(true)
                        // 缓存图片到SDCard中
                .cacheOnDisc(true)
                        // 淡入显示图片
                .displayer(new FadeInBitmapDisplayer(100))
                        // 创建配置过得DisplayImageOption对象
                .build();
        if(SpecDoctorApplication.app.getUserInfo().avatar!= null && !SpecDoctorApplication.app.getUserInfo().avatar.equals("")){
            ImageLoader.getInstance().loadImage(SpecDoctorApplication.app.getUserInfo().avatar, options, imgLoaderListener);
        }
    }

    private void initEvents() {
        this.findViewById(R.id.btn_back).setOnClickListener(this);
        this.findViewById(R.id.my_pic).setOnClickListener(this);
        this.findViewById(R.id.nickname_layout).setOnClickListener(this);
        this.findViewById(R.id.work_layout).setOnClickListener(this);
        this.findViewById(R.id.danwei_layout).setOnClickListener(this);
        this.findViewById(R.id.phone_layout).setOnClickListener(this);
        this.findViewById(R.id.address_layout).setOnClickListener(this);
        this.findViewById(R.id.detail_layout).setOnClickListener(this);
    }

    private void initViews() {
        mBackView = (ImageView) findViewById(R.id.btn_back);
        tvNickName = (TextView) findViewById(R.id.nickname_layout);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvWork = (TextView) findViewById(R.id.tv_work);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvDanWei = (TextView) findViewById(R.id.tv_danwei);
        tvDetail = (TextView) findViewById(R.id.tv_detail);
        my_pic = (ImageView) findViewById(R.id.my_pic);
    }

    /**
     * Re-reads the profile text on every resume, so changes made to the shared user info while
     * another screen was on top show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //头像路径
        if (!SpecDoctorApplication.headPath.equals("")) {
            // The static path is cleared after it is copied, so the same picture is not reloaded
            // or flagged as unsaved on a later resume.
            headPath = SpecDoctorApplication.headPath;
            SpecDoctorApplication.headPath = "";
            isSave = false;
            ImageLoader.getInstance().loadImage("file://" + headPath, options, imgLoaderListener);
        }
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    //初始化个人信息
    private void initData() {
        // Each TextView takes one field of the shared user info; tvAddress shows be_good_at rather
        // than an address field.
        tvNickName.setText(SpecDoctorApplication.app.getUserInfo().realname);
        tvDanWei.setText(SpecDoctorApplication.app.getUserInfo().unit_name);
        tvDetail.setText(SpecDoctorApplication.app.getUserInfo().introduce);
        tvWork.setText(SpecDoctorApplication.app.getUserInfo().title);
        tvPhone.setText(SpecDoctorApplication.app.getUserInfo().mobile);
        tvAddress.setText(SpecDoctorApplication.app.getUserInfo().be_good_at);
    }


    /* 请求码 */
    private static final int TAKE_PICTURE = 0;
    /**
     * Request codes that tell onActivityResult whether a result comes from the camera (0) or from
     * the crop step (1).
     */
    private static final int CROP_PICTURE = 1;

    /**
     * The back button goes through check() so that an unsaved avatar prompts before leaving; the
     * other rows without a case here do nothing when tapped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_pic:
                // The popup shows itself while it is being built.
                new PopupWindows(this, my_pic, my_pic);
                break;
            case R.id.btn_back:
                check();
                break;
            case R.id.address_layout:
                startActivity(new Intent(MyInfoActivity.this, EditTitleActivity.class));
                break;
            case R.id.detail_layout:
                startActivity(new Intent(MyInfoActivity.this, EditDetailActivity.class));
                break;

            default:
                break;
        }
    }

    /**
     * Every exit, including the ones from check(), plays the same slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    /**
     * Path of the file the camera was asked to write to; set by photo() and read back when the
     * TAKE_PICTURE result arrives.
     */
    private String path = "";

    /**
     * The file is named with the current time in milliseconds and created empty before the camera
     * starts; if creating it throws, a toast is shown and no camera intent is sent. mkdir creates
     * only the last directory level.
     */
    public void photo() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String saveDic = Environment.getExternalStorageDirectory() + "/photo/";
        File dir = new File(saveDic);
        if (!dir.exists()) {
            // 创建文件夹
            dir.mkdir();
        }

        File file = new File(saveDic, String.valueOf(System.currentTimeMillis()) + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        // 如果图片不存在，创建一个文件，用于保存所拍摄的图片
        try {
            file.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "保存图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        path = file.getPath();
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    /**
     * 拍照后裁剪图片，并保存裁剪结果
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled camera or crop leaves headPath and isSave
        // unchanged.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode==TAKE_PICTURE)
                {
                    // The crop request asks for a 1:1 area scaled to 100 by 100 pixels and
                    // returned inline, which is why the CROP_PICTURE branch reads the bitmap from
                    // the "data" extra instead of from a file.
                    Uri imgUri = Uri.parse("file://"+path);
                    if (imgUri != null) {
                        Intent intent = new Intent();
                        intent.setAction("com.android.camera.action.CROP");
                        intent.setDataAndType(imgUri, "image/*");
                        intent.putExtra("crop", "true");

                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);

                        intent.putExtra("outputX", 100);
                        intent.putExtra("outputY", 100);
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, CROP_PICTURE);

                    }
                }else  if(requestCode==CROP_PICTURE){
                    // The cropped bitmap is written as PNG under GalriZa/RotaedImages on external
                    // storage; PNG is lossless, so the quality value 100 has no effect.
                    Bitmap bmap = data.getParcelableExtra("data");

                    String rotatedImageDir = Environment.getExternalStorageDirectory()
                            .toString() + File.separator + "GalriZa" + File.separator + "RotaedImages" + File.separator;

                    FileUtils.createFileDir(rotatedImageDir);



                    /* 给新照的照片文件命名 */
                    String mRealAlbumImagePath = rotatedImageDir + System.currentTimeMillis() + ".png";
                    FileOutputStream outStream = null;
                    try {
                        outStream = new FileOutputStream(mRealAlbumImagePath);
                        bmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        // headPath now points at the PNG that the upload in check() sends, and the
                        // save prompt in check() appears.
                        headPath =  mRealAlbumImagePath;
                        isSave = false;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "保存图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        if (outStream != null) {
                            try {
                                outStream.close();

                                // The new file is displayed only when the stream was opened and
                                // closed without an exception.
                                ImageLoader.getInstance().loadImage("file://" + mRealAlbumImagePath, options, imgLoaderListener);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }

    }

    //压缩图片大小
    public Bitmap revitionImageSize(Context context, String path) throws IOException {
        //极差图片压缩
        String rotatedImageDir = Environment.getExternalStorageDirectory()
                .toString() + File.separator + "GalriZa" + File.separator + "RotaedImages" + File.separator;
        // Finds the smallest power of two that brings both sides to 500 pixels or less. For a 1200
        // by 800 image: shift 0 gives 1200, shift 1 gives 600, shift 2 gives 300 by 200, so
        // inSampleSize is 4. The first decode reads only the bounds; the stream is reopened for
        // the full decode.
        FileUtils.createFileDir(rotatedImageDir);
        String mRealAlbumImagePath = FileUtils.newImagePath(context, path, rotatedImageDir);
        headPath =  mRealAlbumImagePath;
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(headPath)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int i = 0;
        while (true) {
            if ((options.outWidth >> i <= 500) && (options.outHeight >> i <= 500)) {
                break;
            }
            i += 1;
        }

        BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(new File(path)));
        options.inSampleSize = (int) Math.pow(2.0D, i);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(in2, null, options);
        in2.close();
        return bitmap;
    }

    /**
     * Rotates about the bitmap's centre into a new filtered bitmap. It returns null when the copy
     * runs out of memory, so callers must handle a null result.
     */
    public static Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {

        Matrix m = new Matrix();
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);

        Bitmap bm1 = null;
        try {
            bm1 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch (OutOfMemoryError e) {

        }

        return bm1;

    }

    /**
     * Bottom popup offering camera, gallery or cancel; each button dismisses the popup after it
     * acts.
     */
    public class PopupWindows extends PopupWindow {

        @SuppressWarnings("deprecation")
		public PopupWindows(Context mContext, View parent, ImageView iv) {
            View view = View.inflate(mContext, R.layout.item_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

            // Full-screen, focusable and outside-touchable, so a tap beside the buttons closes the
            // popup.
            this.setWidth(LayoutParams.FILL_PARENT);
            this.setHeight(LayoutParams.FILL_PARENT);
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(view);
            showAtLocation(iv, Gravity.BOTTOM, 0, 0);
            update();

            Button btnCamera = (Button) view.findViewById(R.id.item_popupwindows_camera);
            btnCamera.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    photo();
                    dismiss();
                }
            });
            Button btnPhoto = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            btnPhoto.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                	// No result is requested here; the chosen picture is picked up through
                	// SpecDoctorApplication.headPath in onResume.
                	Intent intent = new Intent(MyInfoActivity.this, PhotoChooseActivity.class);
                	startActivity(intent);
                    dismiss();
                }
            });
            Button btnCancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
    
    //圆化图片
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        // Draws a circle (a round rectangle with radius r/2) on a transparent square whose side is
        // my_pic's current height, then paints the bitmap scaled into that square with SRC_IN, so
        // only pixels inside the circle remain. A height of 0 makes createBitmap throw.
        int r = my_pic.getHeight();
        Bitmap backgroundBmp = Bitmap.createBitmap(r, r, Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundBmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, r, r);
        canvas.drawRoundRect(rect, r / 2, r / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        return backgroundBmp;
    }

    /**
     * The back key follows the same unsaved-avatar check as the back button.
     */
    @Override
    public void onBackPressed() {
        check();
    }

    /**
     * Choosing to save does not close the screen; the upload runs while a progress dialog stays
     * open, and a later back press finishes only if the reply was "ok". The auth token defaults to
     * an empty string when it is not stored.
     */
    private void check() {
        if (!isSave) {
            new AlertDialog.Builder(this).setMessage("\r\n是否保存头像？\r\n")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String auth = getSharedPreferences(Contans.PERFERENCE_NAME, Context.MODE_PRIVATE).getString("auth", "");
                            uploadDialog = ToastUtils.showToastDialogNoClose(MyInfoActivity.this, "正在上传头像...请稍后", Toast.LENGTH_LONG, true);
                            HttpRequestApi.upDateUserInfo(auth, headPath, "", "", mRespondHandler);

                        }
                    }).show();
        } else {
            finish();
        }
    }
    /**
     * Both failure overloads and the success path dismiss uploadDialog, which check() creates just
     * before the request.
     */
    JsonHttpResponseHandler mRespondHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            L.d(response.toString());
            uploadDialog.dismiss();
            try {
                // A reply without "status" throws JSONException, which is only logged, so isSave
                // stays false and the next back press asks again.
                if (response.getString("status").equals("ok")) {
                	SpecDoctorApplication.app.getUserInfo().avatar = "file://" + headPath;
                	UserInfo.saveUser();
                    Toast.makeText(MyInfoActivity.this,"修改成功",Toast.LENGTH_SHORT).show();
                	UserDao userDao = CommonDaoMaster.getDefaultDaoSession(MyInfoActivity.this).getUserDao();
                	// The local User row for this user_id is removed when one exists; nothing is
                	// inserted in its place.
                	User user = userDao.queryBuilder().where(UserDao.Properties.UserId.eq(SpecDoctorApplication.app.getUserInfo().user_id+"")).unique();
                    if(user!=null){
                    	userDao.delete(user);
                    }
                  io.rong.imlib.model.UserInfo userinfo = new io.rong.imlib.model.UserInfo(SpecDoctorApplication.app.getUserInfo().user_id+"",SpecDoctorApplication.app.getUserInfo().realname, Uri.parse(SpecDoctorApplication.app.getUserInfo().avatar));
                  RongIM.getInstance().refreshUserInfoCache(userinfo);
                	isSave = true;
                } else {
                    Toast.makeText(MyInfoActivity.this,"修改失败",Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            Toast.makeText(MyInfoActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            uploadDialog.dismiss();
            Log.d("ttttttttttttttt", errorResponse + "");
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Toast.makeText(MyInfoActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            uploadDialog.dismiss();
        }
    };
}
