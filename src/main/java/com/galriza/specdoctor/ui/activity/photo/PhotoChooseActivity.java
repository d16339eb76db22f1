/*
 * Photo picker that fills mPhotos once in onCreate by walking three folders under external storage
 * and their sub-folders, then sorts the list newest first. PhotoAdapter and onItemClick both index
 * mPhotos by grid position, so the list order is the grid order. A tap stores the chosen path in
 * SpecDoctorApplication.headPath and closes; the list is not refreshed while the screen stays
 * open.
 */
package com.galriza.specdoctor.ui.activity.photo;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择照片: the pictures in the device's photo folders (DCIM, Pictures and the app's photo/), newest
 * first. A tap leaves the picture's path in SpecDoctorApplication.headPath, for the screen below to
 * pick up in onResume, and closes.
 */
public class PhotoChooseActivity extends BaseActivity implements OnItemClickListener {
	/**
	 * Filled and sorted in onCreate before the adapter is set, and not changed afterwards.
	 */
	private final List<File> mPhotos = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_choose);
		((TextView) findViewById(R.id.tv_title)).setText("选择照片");
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		File root = Environment.getExternalStorageDirectory();
		// A folder that does not exist adds nothing, because collectImages returns when listFiles
		// gives null.
		collectImages(new File(root, Environment.DIRECTORY_DCIM));
		collectImages(new File(root, Environment.DIRECTORY_PICTURES));
		collectImages(new File(root, "photo"));
		Collections.sort(mPhotos, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// The arguments are reversed for descending order: with a modified at 2000 and b
				// at 1000, this gives -1 and a comes first.
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});

		GridView grid = (GridView) findViewById(R.id.gv_photo_choose);
		// Shown in place of the grid while the adapter has zero items.
		grid.setEmptyView(findViewById(R.id.tv_photo_choose_empty));
		grid.setAdapter(new PhotoAdapter());
		grid.setOnItemClickListener(this);
	}

	/** Adds the image files in dir and in its sub-folders. */
	private void collectImages(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Lower-cased so "IMG.JPG" matches too; only the extension is checked, not the
			// contents.
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				// Nested folders are walked to any depth, each adding to the same list.
				collectImages(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				mPhotos.add(file);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position is the index into mPhotos, since the adapter reads the list by that
		// same position.
		SpecDoctorApplication.headPath = mPhotos.get(position).getPath();
		finish();
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views can be cast back, as this adapter only ever creates ImageViews.
			ImageView image = (ImageView) convertView;
			if (image == null) {
				// 100 dp turned into pixels: at density 2.0 each cell is 200 px high, with its
				// width filling the column.
				int size = (int) (100 * getResources().getDisplayMetrics().density);
				image = new ImageView(PhotoChooseActivity.this);
				image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			ImageLoader.getInstance().displayImage("file://" + mPhotos.get(position).getPath(), image);
			return image;
		}
	}
}
