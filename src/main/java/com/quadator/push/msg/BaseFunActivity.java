/*
 * Base activity that gives subclasses shared helpers: a confirm-to-exit dialog, two message
 * dialogs that can end the process, a locale country lookup, a connectivity check, and a dialog
 * that sends the user to system settings. Each dialog is built on this activity and shown right
 * away. The only state is the log tag.
 */
package com.quadator.push.msg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class BaseFunActivity extends Activity {
    
	/**
	 * The tag is the runtime class name, so log lines name the concrete subclass rather than this
	 * base class.
	 */
	private final String TAG = getClass().getName();
	
	/**
	 * 關閉程式
	 */
	public void CloseAll(){
		// The neutral button has no listener, so choosing it only dismisses the dialog and the app
		// keeps running.
		new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setMessage(getString(R.string.lblIfExit))
		.setPositiveButton(getString(R.string.lblOk), new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				// finish() closes this activity first, then System.exit(0) ends the whole process,
				// along with any other activities in it.
				finish();  
				System.exit(0);
			}
			
		})
		.setNeutralButton(getString(R.string.lblnotExit), null)
		.show();
	}
	
	public String GetLang(){
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Returns a three-letter country code, such as "TWN" for a zh_TW locale, not a language
		// code.
		return conf.locale.getISO3Country();		
	}
	
    /**
     * fg works as a flag: 1 makes the OK button exit the process, and any other value just
     * dismisses the dialog.
     */
    public void ShowMessage(String msg,final int fg)
    {
    	new AlertDialog.Builder(this)
    	 .setTitle(R.string.app_name)
    	 .setMessage(msg)
    	 .setNeutralButton(getString(R.string.lblOk), new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    			if(fg==1)
    			  System.exit(0);	
    		}
    	})
    	 .show();
    }

    /**
     * Behaves like ShowMessage, but the text goes into msgView1 of the inflated show_msg layout,
     * and the button label is fixed rather than a resource.
     */
    public void ShowMessage2(String msg,final int fg)
    {
     	LayoutInflater inflater = LayoutInflater.from(BaseFunActivity.this);
     	final View v1 = inflater.inflate(R.layout.show_msg, null);
     	TextView txtView1=(TextView) v1.findViewById(R.id.msgView1);
     	txtView1.setText(msg);
     	
     	new AlertDialog.Builder(this)
    	 .setTitle(R.string.app_name)
    	 .setView(v1)
    	 .setNeutralButton("確定", new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    			if(fg==1)
    			  System.exit(0);	
    		}
    	})
    	 .show();
    }


    /**
     * Returns true when an active network is connected or still connecting, so a network that is
     * only connecting already counts as online.
     */
    protected boolean isOnline() {
            boolean rVal=true;
            // Connectivity management object
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Contains network information
            NetworkInfo info = cm.getActiveNetworkInfo();
            Log.d(TAG,"判斷是否連線");
            
            // getActiveNetworkInfo gives null when there is no default network, and that case is
            // treated as offline.
            if (info == null || !info.isConnectedOrConnecting()) {
                    // If no connectivity, cannot proceed further
                    Log.d(TAG,"網路異常！");
                    rVal=false;
            } else {
                    // The log lines below only report details and do not change the result.
                    Log.d(TAG,"[目前連線方式]" + info.getTypeName());
                    Log.d(TAG,"[目前連線狀態]" + info.getState());
                    Log.d(TAG,"[目前網路是否可使用]" + info.isAvailable());
                    Log.d(TAG,"[網路是否已連接]" + info.isConnected());
                    Log.d(TAG,"[網路是否已連接 或 連線中]" + info.isConnectedOrConnecting());
                    Log.d(TAG,"[網路目前是否有問題 ]" + info.isFailover());
                    Log.d(TAG,"[網路目前是否在漫遊中]" + info.isRoaming());
                    rVal=true;
            }

            return rVal;
    }

    
    
    /**
     * 當網路連線不正常時，則引導至系統設定頁面。
     */
    protected void networkSet() {
    	Log.d("", "網路設定 引導至系統設定頁面");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setTitle(getString(R.string.Network_Error));
		builder.setMessage(getString(R.string.Open_Network));
		builder.setPositiveButton(getString(R.string.Network_Set),

		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// 判斷 Android API 等級是否大於 10

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {

					// 進入系統設定頁面

					startActivity(new Intent(

					android.provider.Settings.ACTION_SETTINGS));

				} else {

					// 進入無線網路設定頁面

					startActivity(new Intent(

					android.provider.Settings.ACTION_WIRELESS_SETTINGS));

				}

			}

		});

		builder.setNegativeButton(getString(R.string.Back),

		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Back ends the whole process instead of returning to the activity.
				System.exit(0);

			}

		});

		builder.show();
    }

    
}
