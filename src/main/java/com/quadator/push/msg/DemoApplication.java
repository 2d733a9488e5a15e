/*
 * Application subclass that only runs Frontia's startup and logs its creation.
 */
package com.quadator.push.msg;

import android.util.Log;

import com.baidu.frontia.FrontiaApplication;

public class DemoApplication extends FrontiaApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("Demo", "onCreate");
	}

}
