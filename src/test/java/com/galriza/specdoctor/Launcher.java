package com.galriza.specdoctor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start command (see README): builds the application from the manifest with the API server
 * stand-in running, launches the launcher activity, prints the texts of the screen it shows and
 * writes a screenshot of it to target/start.png.
 */
public class Launcher extends AppCase {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity screen = launch(cls, main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
		settle(300);
		System.out.println("API server stand-in: " + server.baseUrl());
		System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
		System.out.println(texts(screen.getWindow().getDecorView()));
		File png = screenshot(screen, "start");
		System.out.println("Screenshot: " + png);
	}
}
