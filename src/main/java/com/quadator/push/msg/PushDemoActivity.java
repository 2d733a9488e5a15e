/*
 * Runs a push-enabled Android screen. onCreate starts the push service and installs a custom
 * notification layout, and onStart binds once the device is online. A later onResume asks a server
 * whether the stored customer profile is registered, then shows a registration form, the main menu
 * or a status message. The menu swaps the content view among a message list reloaded every
 * timedelay seconds by timerRun, a service-contact page and a version page. Each server call
 * clears the shared volatile retstr, starts a GetJsonData GET, polls retstr in 500 ms steps and
 * falls back to a blocking form POST if retstr is still empty; getloopmsg tries the POST first.
 * Replies are JSON arrays read by JSONDecode, and the profile, server base URL and user id persist
 * in the private preferences file tspfile.
 */
package com.quadator.push.msg;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.tw.webkit.AsyncHttpRequest;

/**
 * Views are rebound by hand after every setContentView, so each view field points into whichever
 * layout was set last; a field whose id is absent from the current layout comes back null from
 * findViewById.
 */
public class PushDemoActivity extends BaseFunActivity {
	private static final String TAG = PushDemoActivity.class
			.getSimpleName();

	public static int initialCnt = 0;
	
	private View myView;
	RelativeLayout mainLayout = null;
	/**
	 * Countdown for the registration check in onResume: it starts at -1, the first onResume that
	 * finds isconnect set raises it to 0, the next one runs checkreguser and sets it to 1, and
	 * after that the check never runs again.
	 */
	int checkfg = -1;

	int akBtnId = 0;
	int initBtnId = 0;
	int richBtnId = 0;
	int setTagBtnId = 0;
	int delTagBtnId = 0;
	int clearLogBtnId = 0;
	/**
	 * Becomes 1 the first time onStart finds the device online and is never set back to 0 here, so
	 * binding is tried only until a connection is seen; onResume does nothing while it is 0.
	 */
	int isconnect = 0;
	/**
	 * 1 only while the message list is on screen; timerRun reschedules itself only while this is
	 * 1, so clearing it ends the reload chain after at most one more run.
	 */
	int showfg = 0;

	private String urlstr = "";
	/**
	 * Reply buffer shared by every server call; "" means no reply yet, and it is written by
	 * GetJsonData.finish or by the POST fallbacks and read by the polling loops.
	 */
	private volatile String retstr = "";
	/**
	 * Area code from the radio buttons or from the stored profile: "1" selects the gwong_ip base
	 * URL and any other value selects tong_ip.
	 */
	private String strarea = "1";
	/**
	 * Base URL that each endpoint path from the string resources is appended to.
	 */
	private String myurl = "";
	
	Button initButton = null;
	Button initWithApiKey = null;
	Button displayRichMedia = null;
	Button setTags = null;
	Button delTags = null;
	Button clearLog = null;
	ScrollView scrollView = null;
	/**
	 * Set when a login intent arrives in onNewIntent; initWithBaiduAccount uses it to clear
	 * WebView cookies before a new login.
	 */
	private boolean isLogin = false;
	
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>(); 
	
	private Button btn1   = null;
	private TextView phoneno = null;

	private ImageView servicefun = null;
	private ImageView msgfun   = null;
	private ImageView verfun   = null;
	private ImageView topimg = null;
	private ImageView img2 = null;
	private ImageView img4 = null;
	private ImageView img5 = null;
	private ImageView img6 = null;
	private ImageView imgv = null;
	
	private ImageButton back_btn = null;
	private ListView msglist = null;
	private EditText edname = null;
	private EditText edtelno = null;
	private RadioButton rdo_btn1 = null;
	private RadioButton rdo_btn2 = null;
	private RadioGroup rgroup = null;	
	private TextView marqueetxt = null;
	
	private SimpleAdapter myadapter;
	HashMap<String, String> item;
	private ArrayList<String> items;
	private Bitmap bmImg;
	/**
	 * 0 while the main menu is shown and 1 on any sub-screen; onKeyDown uses it to decide whether
	 * Back closes the app or returns to the menu.
	 */
	private int onSubScreen = 0;
	private String[] ipa = new String[2];
	private String[] aname = new String[2];
	
	private WebView msgWv = null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The user id is cleared so that the later waits in onResume and RegisterClick count it as
		// unknown until something sets it again in this run.
		Utils.userid = "";
		Utils.logStringCache = Utils.getLogText(getApplicationContext());

		Resources resource = this.getResources();
		String pkgName = this.getPackageName();
		
		// The layout is looked up by name through getIdentifier, so a layout named startup must
		// exist in this package's resources.
		setContentView(resource.getIdentifier("startup", "layout", pkgName));
		// Mode 0 starts the push service with the api_key meta-data value; onNewIntent starts it
		// with mode 1 and a login access token instead.
		PushManager.startWork(getApplicationContext(), 0, Utils.getMetaValue(this, "api_key"));

		// The layout and its icon, title and text view ids are resolved by name; the builder is
		// registered under id 1 once flags, defaults and icons are set.
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				getApplicationContext(),
				resource.getIdentifier("notification_custom_builder", "layout", pkgName), 
					resource.getIdentifier("notification_icon", "id", pkgName) ,
					resource.getIdentifier("notification_title", "id", pkgName),
					resource.getIdentifier("notification_text", "id", pkgName));
		// Auto-cancel removes the notification when it is tapped, and the defaults add the system
		// sound and vibration.
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));	
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}


	/**
	 * Opens the push library's rich-media list activity by class name; FLAG_ACTIVITY_NEW_TASK is
	 * added because the intent is started from the base context.
	 */
	private void openRichMediaList() {
		Intent sendIntent = new Intent();
		sendIntent.setClassName(getBaseContext(), "com.baidu.android.pushservice.richmedia.MediaListActivity");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(sendIntent);
	}

	/**
	 * Shows a dialog with one text box whose hint asks for several tags separated by English
	 * commas; only the positive button acts, splitting the text with Utils.getTagsList and passing
	 * the list to PushManager.delTags.
	 */
	private void deleteTags() {
		LinearLayout layout = new LinearLayout(PushDemoActivity.this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText textviewGid = new EditText(PushDemoActivity.this);
		textviewGid.setHint("请输入多个标签，以英文逗号隔开");
		layout.addView(textviewGid);
		AlertDialog.Builder builder  = new AlertDialog.Builder(PushDemoActivity.this);
		builder.setView(layout);
		builder.setPositiveButton("删除标签", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				List<String> tags = Utils.getTagsList(textviewGid.getText().toString());
				PushManager.delTags(getApplicationContext(), tags);
			}
		});
		builder.show();
	}

	/**
	 * Same dialog as deleteTags, but the positive button passes the split tag list to
	 * PushManager.setTags.
	 */
	private void setTags() {
		LinearLayout layout = new LinearLayout(PushDemoActivity.this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText textviewGid = new EditText(PushDemoActivity.this);
		textviewGid.setHint("请输入多个标签，以英文逗号隔开");
		layout.addView(textviewGid);
		AlertDialog.Builder builder  = new AlertDialog.Builder(PushDemoActivity.this);
		builder.setView(layout);
		builder.setPositiveButton("设置标签", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				List<String> tags = Utils.getTagsList(textviewGid.getText().toString());
				PushManager.setTags(getApplicationContext(), tags);
			}
		});
		builder.show();
	}

	/**
	 * Starts push work with the api_key meta value; onStart calls this only when Utils.hasBind
	 * reports no existing binding.
	 */
	private void initWithApiKey() {
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(PushDemoActivity.this, "api_key"));
	}

	/**
	 * When already logged in, all WebView cookies are removed and synced first so the login page
	 * does not reuse the old session; isLogin and the button label are reset before LoginActivity
	 * starts.
	 */
	private void initWithBaiduAccount() {
		if (isLogin) {
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager.getInstance().removeAllCookie();
			CookieSyncManager.getInstance().sync();
			isLogin = false;
			if (initButton != null) initButton.setText("登陆百度账号初始化Channel");
		}
		Intent loginIntent = new Intent(PushDemoActivity.this, LoginActivity.class);
		startActivity(loginIntent);
	}


	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Runs only until a connection has been seen, so later onStart calls skip binding
		// entirely.
		if (isconnect == 0){
			if (isOnline()){
				isconnect = 1;
				// An existing binding is kept, which avoids a second startWork call on each new
				// connection.
				if(!Utils.hasBind(getApplicationContext()))
					initWithApiKey();
				else
					Log.d(TAG,"Already Bind!");
			}else{
				networkSet();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Nothing in onResume runs until onStart has seen the device online.
		if (isconnect != 0){
			updateDisplay();
			// A user id held in memory is saved first and then reloaded from preferences. If
			// memory holds "" after onCreate and preferences hold an earlier id, the earlier id is
			// restored; if both are empty, the id stays "".
			if (Utils.userid.compareTo("") != 0) {
				writedata("userid", Utils.userid);
			}
			Utils.userid = getdata("userid");

			// Waits at most three seconds for a user id, checking before each one-second sleep;
			// the loop only sleeps, so the id can change here only if another thread sets it.
			for (int i = 0; i < 3; i++) {
				if(Utils.userid.compareTo("")!=0) break;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}


			// 复位读取用户资料标识
			if ((checkfg == 0) ){
				// Set before the check so that this block runs only once per activity instance,
				// even though onResume keeps running.
				checkfg = 1;
				updateDisplay();
				try {
					// Gives the user id one more second to arrive before the server check, since
					// checkreguser sends the id in its POST fallback.
					if (Utils.userid.compareTo("")==0) Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int ret = checkreguser();
				Log.d("xxx", "Userid=" + Utils.userid + "-" + String.valueOf(ret));
				// 1 waits for approval, 2 is approved, 3 is rejected, -1 is a failed check; anything
				// else, including 0 when no profile is stored, shows the registration form.
				switch (ret) {
				case 1:
					ShowMessage(getString(R.string.msg_waitcheck),1);
					break;
				case 2:
					myurl = getdata("myurl");
					// An empty stored base URL falls back to the gwong_ip resource.
					if (myurl.compareTo("") == 0) myurl=getString(R.string.gwong_ip);	
					// The layout must be set before InterfaceMenu binds its views, and ListenMenu
					// and setmarqee use the fields that InterfaceMenu fills.
					setContentView(R.layout.main_menu);
					InterfaceMenu();
					ListenMenu();
					setmarqee();
					break;
				case 3:
					ShowMessage(getString(R.string.msg_nopass),1);
					break;
				case -1:
					ShowMessage(getString(R.string.connect_fail),1);
					break;
				default:
					// Any other result, including 0 when no full profile is stored, shows the
					// registration form and wires its button and radio group.
					setContentView(R.layout.main);
					InterfaceReg();
					ListenReg();
					break;
				}
			}
			if  (checkfg == 1) updateDisplay();
			// Moves the countdown from -1 to 0 so that the next onResume runs the registration
			// check.
			if  (checkfg < 0 )checkfg++;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onNewIntent");
		// A login intent carries an access token, which starts push work in mode 1; isLogin is set
		// so that the next account login clears the old cookies.
		if ("com.baidu.pushdemo.action.LOGIN".equals(action)) {
			String accessToken = intent.getStringExtra("access_token");
			PushManager.startWork(getApplicationContext(), 1, accessToken);
			isLogin = true;
			if (initButton != null) initButton.setText("更换百度账号");
		}
		// Runs for every new intent, whatever its action, to show any pending log text.
		updateDisplay();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The log cache is saved, and the pending reload is removed so that timerRun cannot touch
		// the list views after the activity is destroyed.
		Utils.setLogText(getApplicationContext(), Utils.logStringCache);
		mHandlerTime.removeCallbacks(timerRun);
		super.onDestroy();
	}

	private void updateDisplay() {
		Log.d(TAG, "updateDisplay, logText: cache: " + Utils.logStringCache);
		// Shows Utils.logText once through ShowMessage2 and then clears it, so each log text is
		// displayed at most once.
		if (Utils.logText.compareTo("") != 0) {
			ShowMessage2(Utils.logText,0);
		}
		Utils.logText = "";
		Log.d(TAG, "Userid=" + Utils.userid);
	}
	
	//====由此开始构建自己的函数=====================================

	private void InterfaceService(){
		// Binds the service page after its layout has been set; SetServiceData needs msgWv from
		// here, and the Chinese header image is used when GetLang returns CHN.
		btn1 =(Button)findViewById(R.id.button1);
		topimg = (ImageView) findViewById(R.id.topimg);
		phoneno = (TextView)findViewById(R.id.textView2);
		msgWv = (WebView) findViewById(R.id.webView1);
		if (GetLang().equals("CHN"))  topimg.setImageResource(R.drawable.top_ch);
	}
	private void InterfaceVer(){
		// Binds the version page; the back button and the Chinese header image are the only
		// dynamic parts.
		btn1 =(Button)findViewById(R.id.button1);
		topimg = (ImageView) findViewById(R.id.topimg);
		if (GetLang().equals("CHN"))  topimg.setImageResource(R.drawable.top_ch);
	}
	private void ListenVer(){
		// The button returns to the menu and clears onSubScreen and showfg.
		btn1.setOnClickListener(new BackToMenuClick());
	}
	private void InterfaceMsg(){
		// Binds the message page; msglist must be set before ShowList builds its adapter, and
		// marqueetxt must be set before setmarqee.
		back_btn =(ImageButton)findViewById(R.id.imageButton1);
		marqueetxt = (TextView)findViewById(R.id.news_tv);
		msglist = (ListView)findViewById(R.id.msg_list);
		topimg = (ImageView) findViewById(R.id.topimg);
		img2 = (ImageView) findViewById(R.id.imageView2);
		if (GetLang().equals("CHN")){
			topimg.setImageResource(R.drawable.top_ch);
			img2.setImageResource(R.drawable.n3cht);
		}
	}
	private void ListenMsg(){
		back_btn.setOnClickListener(new BackToMenuClick());  //此处就当返回用
	}

	private void ListenService(){
		btn1.setOnClickListener(new BackToMenuClick());
	}

	/**
	 * Binds the three menu images and the marquee; for CHN the Chinese artwork replaces the
	 * layout's default images.
	 */
	private void InterfaceMenu(){
		msgfun =(ImageView) findViewById(R.id.imageView4);
		servicefun =(ImageView) findViewById(R.id.imageView5);
		verfun =(ImageView) findViewById(R.id.imageView6);
		marqueetxt = (TextView)findViewById(R.id.news_tv);
		topimg = (ImageView) findViewById(R.id.topimg);
		String lang = GetLang();
		if (lang.equals("CHN")) {
			Log.d(TAG, "lang2="+lang);
			msgfun.setImageResource(R.drawable.index_7_ch);
			servicefun.setImageResource(R.drawable.index_8_ch);
			verfun.setImageResource(R.drawable.index_9_ch);
			topimg.setImageResource(R.drawable.top_ch);
		}
	}
	
	private void ListenMenu(){
		// A separate MenuClick is attached to each image, and each one branches on the clicked
		// view's id.
		msgfun.setOnClickListener(new MenuClick());
		servicefun.setOnClickListener(new MenuClick());
		verfun.setOnClickListener(new MenuClick());
	}
	
	class MenuClick implements View.OnClickListener{
		/**
		 * Each branch sets the layout first, binds its views and listeners, then loads data and
		 * marks the activity as being on a sub-screen.
		 */
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imageView4:
				// The message page loads the marquee and the list once here, and showfg is set to
				// 1 so that the timer keeps reloading.
				setContentView(R.layout.msg_item);
				InterfaceMsg();
				ListenMsg();
				setmarqee();
				ShowList();
				onSubScreen = 1;
				showfg = 1;
			    // The first reload follows 10 s after opening the screen; ShowList has just loaded
			    // it once. A reload still pending from an earlier visit is dropped first.
			    mHandlerTime.removeCallbacks(timerRun);
			    mHandlerTime.postDelayed(timerRun, 1000*timedelay);
				break;
			case R.id.imageView5:
				// The service page performs one load with no timer, and showfg is set to 0 so that
				// any earlier reload chain stops.
				setContentView(R.layout.service);
				InterfaceService();
				ListenService();
				SetServiceData();
				onSubScreen = 1;
				showfg = 0;
				break;
			case R.id.imageView6:
				// The version page is static and loads no server data.
				setContentView(R.layout.version);
				InterfaceVer();
				ListenVer();
				onSubScreen = 1;
				showfg = 0;
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		  // On the menu Back closes the app; on any sub-screen it returns to the menu and stops the
		  // list reload by clearing showfg.
		  if (onSubScreen == 0)
			  CloseAll();
		  else{
			  setContentView(R.layout.main_menu);
			  InterfaceMenu();
			  ListenMenu();
			  setmarqee();
			  onSubScreen = 0;
			  showfg = 0;
		  }
		  // Both branches end with the menu state, so the next Back on the menu closes the app.
		  onSubScreen = 0;
		  // Returning true consumes Back, so the default handling that would finish the activity
		  // does not run.
		  return true;
	  }
	  return super.onKeyDown(keyCode, event);
	}
	
	//Register Start---
	private void InterfaceReg(){ 
		// Binds the registration form; the header image is set for both languages here, unlike the
		// other screens.
		btn1   =(Button)findViewById(R.id.button1);
		edname = (EditText)findViewById(R.id.edtxtName);
		edtelno = (EditText)findViewById(R.id.edtxtTelNo);
		rdo_btn1 = (RadioButton)findViewById(R.id.radioBtn1);
		rdo_btn2 = (RadioButton)findViewById(R.id.radioBtn2);
		rgroup = (RadioGroup) findViewById(R.id.rgroup);
		topimg = (ImageView) findViewById(R.id.topimg);
		if (GetLang().equals("CHN"))  
			topimg.setImageResource(R.drawable.top_ch);
		else
			topimg.setImageResource(R.drawable.top);
    }

	private void ListenReg(){
		// The button submits the form, and the radio group keeps strarea in step with the chosen
		// area.
		btn1.setOnClickListener(new RegisterClick());
		rgroup.setOnCheckedChangeListener(new RadioBtnClick());
	}

	//事件句柄
	class RadioBtnClick implements RadioGroup.OnCheckedChangeListener{
		/**
		 * Maps the two radio ids to area "1" and "2"; any other id leaves strarea unchanged.
		 */
		public void onCheckedChanged(RadioGroup group, int selectedId) {
			switch (selectedId) {
			case R.id.radioBtn1:
				strarea = "1";
				break;			
			case R.id.radioBtn2:
				strarea = "2";
				break;
			}
		}
	}
	class RegisterClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Log.d(TAG,"Reguser=1");
			// The name is checked before the phone number, and an empty field only shows a message
			// and sends nothing.
			if(edname.getText().toString().compareTo("")==0){
				ShowMessage(getString(R.string.msg_inputname),0);
			}
			else if(edtelno.getText().toString().compareTo("")==0){
				ShowMessage(getString(R.string.msg_inputtelno),0);
			}
			else{
	    		// strarea can be "" when checkreguser read a missing area from preferences, so it
	    		// defaults to "1" here.
	    		if ((strarea.compareTo("")==0)) strarea = "1";
				Log.d(TAG,"Reguser=2 area=" + strarea);
	    		if (strarea.compareTo("1")==0) 
	    			myurl=getString(R.string.gwong_ip);
	    		else
	    			myurl=getString(R.string.tong_ip);
	    		// The chosen base URL is stored because GetMsgList reads myurl from preferences
	    		// rather than from the field.
	    		writedata("myurl",myurl);
				// Waits at most three seconds, in six 500 ms sleeps, for a user id; without one no
				// request is sent and the error code is shown.
				int i = 0;
			try {
				while (i < 6) {
					if (Utils.userid.compareTo("")!=0) break;
					Thread.sleep(500);
					i++;
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Log.d(TAG,"Reguser="+Utils.userid);
			if (Utils.userid.compareTo("")!=0) {
				String msg;
				// Only the name and phone number are percent-encoded with Uri.encode; the ids from
				// Utils are appended as they are.
				urlstr=  myurl + getString(R.string.json_url_RegUser);
				urlstr=urlstr+"?custname="+ Uri.encode(edname.getText().toString());
				urlstr=urlstr+"&telno="+Uri.encode(edtelno.getText().toString());
				urlstr=urlstr+"&appid="+Utils.appid;
				urlstr=urlstr+"&userid="+Utils.userid;
				urlstr=urlstr+"&channelid="+Utils.channelid;
				urlstr=urlstr+"&requestid="+Utils.requestid;
				urlstr=urlstr+"&phonrtype=0";
				urlstr=urlstr+"&language="+ GetLang();
				Log.d(TAG,urlstr);				
				// Cleared before the request so that the poll below sees only this call's reply.
				retstr="";
				new GetJsonData(urlstr).execute();
		
				// Polls for up to five seconds, ten times 500 ms, before falling back to POST.
				i = 0;
				try {
					while (i < 10) {
						if (retstr.equals("")==false) break;
						Thread.sleep(500);
						i++;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The fallback sends the same eight fields as a UTF-8 form body and blocks until
				// the server answers; a non-200 status or an exception leaves retstr at "".
				if (retstr.equals("")){
					String postUrl = myurl + getString(R.string.json_url_RegUser);
					HttpPost httpRequest = new HttpPost(postUrl);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("custname",edname.getText().toString()));
					params.add(new BasicNameValuePair("telno",edtelno.getText().toString()));
					params.add(new BasicNameValuePair("appid",Utils.appid));
					params.add(new BasicNameValuePair("userid",Utils.userid));
					params.add(new BasicNameValuePair("channelid",Utils.channelid));
					params.add(new BasicNameValuePair("requestid",Utils.requestid));
					params.add(new BasicNameValuePair("phonrtype","0"));
					params.add(new BasicNameValuePair("language",GetLang()));
					retstr = "";
					try {
						HttpEntity httpentity = new UrlEncodedFormEntity (params, "utf-8");
						httpRequest.setEntity(httpentity);
						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse httpResponse = httpclient.execute(httpRequest); 
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
							retstr = EntityUtils.toString(httpResponse.getEntity());
							Log.i(TAG,"result = "+ retstr);  
						}
						else {  
							Log.d(TAG,"result = request error");  
							ShowMessage("request error",0); 
						}  
						httpclient.getConnectionManager().shutdown();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}  
				}
				Log.d("Reguser",retstr);
				String ctelno = edtelno.getText().toString();
				// ret "1" stores the profile and shows the server's msg with mode 1; ret "2" goes
				// to the menu; any other value shows connect_fail. With no reply, JSONDecode
				// returns "0" for both keys, which shows connect_fail followed by "-0".
				if (JSONDecode(retstr,"ret").compareTo("1")==0){
					writedata("area", strarea);
					writedata("custname",edname.getText().toString());
					writedata("telno", edtelno.getText().toString());
					msg=JSONDecode(retstr,"msg");
					ShowMessage(msg,1);
				}else if (JSONDecode(retstr,"ret").compareTo("2")==0){
					// For the guest number 1234567890, the stored profile is cleared instead, so
					// the next checkreguser finds empty fields and returns 0.
					if (ctelno.compareTo("1234567890")==0){
						writedata("area", "");
						writedata("custname","");
						writedata("telno", "");
					}else{
						writedata("area", strarea);
						writedata("custname",edname.getText().toString());
						writedata("telno", edtelno.getText().toString());
						msg=JSONDecode(retstr,"msg");
						ShowMessage(msg,0);
					}
					setContentView(R.layout.main_menu);
					InterfaceMenu();
					ListenMenu();
					setmarqee();
				}else{
					ShowMessage(getString(R.string.connect_fail)+"-"+JSONDecode(retstr,"msg"),0);
				}
			}else
				ShowMessage(getString(R.string.baidu_connect_fail)+"-"+Utils.errorCode,0);	
		    }
		}
	}

	//Register End---

	private int checkreguser(){
		// Returns 0 without any request unless the area, name and phone number are all stored.
		Log.d(TAG,"checkuser1");
		String cname = getdata("custname");
		String ctelno = getdata("telno"); 
		int retval = 0;
		strarea = getdata("area");
		
		if ((strarea.compareTo("")!=0) && (cname.compareTo("")!=0) && (ctelno.compareTo("")!=0)) {
    		// Area "1" selects gwong_ip and every other value selects tong_ip; the result is saved
    		// for later screens.
    		if (strarea.compareTo("1")==0) 
    			myurl=getString(R.string.gwong_ip);
    		else
    			myurl=getString(R.string.tong_ip);
    		writedata("myurl",myurl);
			Log.d(TAG,"checkuser2");
			// The GET sends only the name and phone number, while the POST fallback also sends the
			// user id and the channel id.
			urlstr=  myurl + getString(R.string.json_url_CheckUser);
			urlstr=urlstr+"?custname="+ Uri.encode(cname);
			urlstr=urlstr+"&telno="+Uri.encode(ctelno);
			Log.d("checkuser",urlstr);				
			retstr="";
			new GetJsonData(urlstr).execute();
	
			int i = 0;
			try {
				while (i < 10) {
					if (retstr.equals("")==false) break;
					Thread.sleep(500);
					i++;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// no reply to the GET request: retry as a POST
			if (retstr.equals("")){
				String postUrl = myurl + getString(R.string.json_url_CheckUser);
				HttpPost httpRequest = new HttpPost(postUrl);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("custname",cname));
				params.add(new BasicNameValuePair("telno",ctelno));
				params.add(new BasicNameValuePair("userid",Utils.userid));
				params.add(new BasicNameValuePair("channelid",Utils.channelid));
				retstr = "";
				try {
					HttpEntity httpentity = new UrlEncodedFormEntity (params, "utf-8");
					httpRequest.setEntity(httpentity);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest); 
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
						retstr = EntityUtils.toString(httpResponse.getEntity());
						Log.i(TAG,"result = "+ retstr);  
					}
					else {  
						Log.d(TAG,"result = request error");  
						ShowMessage("request error",0); 
					}  
					httpclient.getConnectionManager().shutdown();
				} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
				} catch (ClientProtocolException e) {
						e.printStackTrace();
				} catch (IOException e) {
						e.printStackTrace();
				}  
			}
			Log.d("checkuser",retstr);
			// No reply, or one whose ret is not a number (a body that is not a JSON array decodes
			// to ""), fails the check with -1 rather than showing the registration form.
			retval = -1;
			if (retstr.compareTo("")!=0){
				try {
					// A reply of [{"ret":"2"}] decodes to "2" and yields 2; if parsing throws,
					// retval stays -1.
					retval =Integer.parseInt(JSONDecode(retstr,"ret"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return retval;
	}
	
	/**
	 * Builds the message for the scrolling banner. It resolves the base URL from strarea without
	 * storing it, then tries a blocking POST with an empty form first.
	 */
	private String getloopmsg(){
    	if (strarea.compareTo("")==0) strarea = "1";
    	if (strarea.compareTo("1")==0) 
			myurl=getString(R.string.gwong_ip);
 	else
 			myurl=getString(R.string.tong_ip);
 	
		urlstr=  myurl + getString(R.string.json_url_Loopmsg);
		HttpPost httpRequest = new HttpPost(urlstr);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		retstr = "";
		try {
			HttpEntity httpentity = new UrlEncodedFormEntity (params, "utf-8");
			httpRequest.setEntity(httpentity);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest); 
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
				retstr = EntityUtils.toString(httpResponse.getEntity());
				Log.i(TAG,"result = "+ retstr);  
			}
			else {  
				Log.i(TAG,"result = request error");  
			}  
			httpclient.getConnectionManager().shutdown();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
		
		// When the POST produced nothing, the same URL is fetched by GET and polled for up to six
		// seconds, twelve times 500 ms.
		if (retstr.equals("")){
			new GetJsonData(urlstr).execute();
	
			int i = 0;
			try {
				while (i < 12) {
					if (retstr.equals("")==false) break;
					Thread.sleep(500);
					i++;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Returns the msg of the reply's last element, or "0" when no reply arrived.
		return JSONDecode(retstr,"msg");
	}

	//短信提取
	private final int timedelay =  10;
	/**
	 * Counts the timer runs.
	 */
	private int m_nTime = 0;
	private Handler  mHandlerTime=new Handler();
	/**
	 * Reloads the message list every timedelay seconds (10 000 ms) while showfg is 1; when showfg
	 * is 0 the run does nothing and does not reschedule, which ends the chain.
	 */
	private final Runnable timerRun=new Runnable(){
		public void run(){
			m_nTime = m_nTime + 1;
			if (showfg == 1){
				ShowList();
				mHandlerTime.postDelayed(this,1000*timedelay);
			}
		}
	};
	
	
	private void SetServiceData(){
	    // With no stored phone number, the guest pair guest / 1234567890 is sent, the same number
	    // RegisterClick treats as a guest. myurl must already be set by onResume or by
	    // registration.
	    String cname = getdata("custname");
	    String ctelno = getdata("telno");
		if (ctelno.equals("")) {
			cname="guest";
			ctelno="1234567890";
		}
		urlstr=  myurl + getString(R.string.json_url_GetService);
		urlstr=urlstr+"?custname="+ Uri.encode(cname);
		urlstr=urlstr+"&telno="+Uri.encode(ctelno);
		Log.d("Service1",urlstr);				
		retstr="";
		new GetJsonData(urlstr).execute();
	
		int i = 0;
		try {
			while (i < 10) {
				if (retstr.equals("")==false) break;
				Thread.sleep(500);
				i++;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The POST fallback is tried only when the GET poll timed out after five seconds.
		if (retstr.equals("")){
			urlstr=  myurl + getString(R.string.json_url_GetService);
			HttpPost httpRequest = new HttpPost(urlstr);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("custname",cname));
			params.add(new BasicNameValuePair("telno",ctelno));
			retstr = "";
			try {
				HttpEntity httpentity = new UrlEncodedFormEntity (params, "utf-8");
				httpRequest.setEntity(httpentity);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
					retstr = EntityUtils.toString(httpResponse.getEntity());
					Log.i(TAG,"GetService result = "+ retstr);  
				}
				else {  
					Log.i(TAG,"GetService result = request error");  
				}  
				httpclient.getConnectionManager().shutdown();
			} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
			} catch (ClientProtocolException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			}  
		}  
		
		Log.d("Service2",retstr);
		// The views are filled only on a non-empty reply; a key missing from the reply decodes as
		// "" or as the value found in an earlier element.
		if (retstr.equals("")==false){
			String s_name=JSONDecode(retstr,"name");
			String s_telno=JSONDecode(retstr,"telno");
			String s_picpath=JSONDecode(retstr,"picpath");
			Log.d("Service3",s_name+s_telno+s_picpath);

			TextView tname = (TextView) findViewById(R.id.textView1);
			tname.setText(s_name);

			TextView ttelno = (TextView) findViewById(R.id.textView2);
			ttelno.setText(s_telno);

			// The page at picpath loads with JavaScript off, zoom supported but without the
			// built-in controls, a single-column layout and a transparent background, and the
			// WebView is shown only after loading starts.
			msgWv.getSettings().setJavaScriptEnabled(false);
			msgWv.getSettings().setBuiltInZoomControls(false);
			msgWv.getSettings().setSupportZoom(true);
			msgWv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			msgWv.setBackgroundColor(getResources().getColor(R.color.transparent));
			msgWv.loadUrl(s_picpath);

			msgWv.setVisibility(View.VISIBLE);
		}
	}

	private void GetServiceImage(String FileURL){
	 	try {  
	 		URL myFileUrl = new URL(FileURL);
	 		URLConnection conn = myFileUrl.openConnection();
	 		conn.setConnectTimeout(10*1000);
	 		HttpURLConnection http = (HttpURLConnection)conn;
			http.setRequestMethod("GET");
 			http.connect();
 			Thread.sleep(200);
 			int i = 0;
 			while (i<25) {
 				Thread.sleep(100);
 				if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
	 				InputStream inS = http.getInputStream();
		 	    	Bitmap bitmap = BitmapFactory.decodeStream(inS); 
		 	    	inS.close();
		 	    	new BitmapDrawable(bitmap);
		 	    	break;
 				}
	 		 	i++;
 			}
	 		http.disconnect(); 
	 	} catch (MalformedURLException e) {
	 		e.printStackTrace();
	 	} catch (IOException e) {
	 		e.printStackTrace();
	 	} catch (InterruptedException e) {
 			e.printStackTrace();
	 	}
	}
	
	void downloadFile(String my_path) {

		URL myFileUrl = null;
		byte[] buffer;

		try {
			myFileUrl = new URL(my_path);
		} catch (MalformedURLException e) {
			e.printStackTrace();

		}

		try {
		
		    HttpURLConnection conn = (HttpURLConnection) myFileUrl
		      .openConnection();
		    conn.setDoInput(true);
		    conn.connect();
		
		    int length = conn.getContentLength();
		
		    int[] progress = new int[length];
		
		    buffer = new byte[length];
		
		    InputStream is = conn.getInputStream();
		
		} catch (IOException e) {
		 	e.printStackTrace();
		}
		
	}

	/**
	 * Fetches a URL by GET with a ten-second connect timeout. The response code is checked up to
	 * 25 times, 200 ms apart, and on HTTP 200 the body is read as UTF-8. readLine drops the line
	 * breaks, so lines are joined with nothing between them; "" is returned on failure or if no
	 * 200 is seen.
	 */
	public String getJson(String url) {

		String result = "";
		try {
			URL myFileUrl = new URL(url);
			URLConnection conn = myFileUrl.openConnection();
			conn.setConnectTimeout(10 * 1000);
			HttpURLConnection http = (HttpURLConnection) conn;
			http.setRequestMethod("GET");
			http.connect();
			int i = 0;
			while (i < 25) {
				Thread.sleep(200);
				result = "";
				if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {

					InputStream is = http.getInputStream();
					StringBuilder total = new StringBuilder();
					BufferedReader r = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					String line;

					Thread.sleep(300);

					while ((line = r.readLine()) != null) {
						total.append(line);
					}

					result = total.toString();
					break;
				}
				i++;
			}
			http.disconnect();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
    
	/**
	 * Expects a top-level JSON array and returns the named field of each element in turn, so the
	 * last value wins. An element missing the key throws and stops the loop, keeping the earlier
	 * value. For example, "count" on [{"total":"5","count":"2"},{"datetime":"x"}] returns "2".
	 * Input "" gives "0", and a body that is not an array gives "".
	 */
	public String JSONDecode(String data,String name) {  
	    JSONArray jsonArray;  
	    String value="";
	    if (data.compareTo("")==0){
	    	value="0";
	    }else{
		    try {  
		        jsonArray = new JSONArray(data);  
		        for (int i = 0; i < jsonArray.length(); i++) {  
		            JSONObject jsonObject = jsonArray.getJSONObject(i);
		            value = jsonObject.getString(name);  
		        }  
		    } catch (JSONException e) {  
		        e.printStackTrace();  
		    }  
	    }
	    return (value);
	}  
	
	private void ShowList(){
		// First shows an adapter over the list field; GetMsgList replaces it only when the reply
		// has entries, so otherwise this one stays.
		myadapter = new SimpleAdapter(this,list,R.layout.msg_listview, new String[] { "dt","msg" }, new int[] { R.id.listview_IssueDate, R.id.listview_ContTitle });  
	    msglist.setAdapter(myadapter);
	    GetMsgList();
	}
	
	private void GetMsgList(){
	    // Reads the base URL from preferences on every call. Without a stored phone number it
	    // sends channel id 1234 instead of Utils.channelid, and it asks for at most 200 messages
	    // from offset 0.
	    String ctelno = getdata("telno");
		myurl = getdata("myurl");
	    urlstr=  myurl + getString(R.string.json_url_getmsglst);
	    urlstr=urlstr+"?userid="+ Utils.userid;
	    if (ctelno.equals("")) 
	    	urlstr=urlstr+"&channelid=1234"; 
	    else
	    	urlstr=urlstr+"&channelid="+ Utils.channelid;
	    urlstr=urlstr+"&start=0&count=200";
		retstr="";
		Log.d("MsgList",urlstr);
		new GetJsonData(urlstr).execute();
		int iget = 0;
		try {
			while (iget < 10) {
				if (retstr.equals("")==false) break;
				Thread.sleep(500);
				iget++;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The POST fallback repeats the same four fields as a form body after the five-second GET
		// poll.
		if (retstr.equals("")){
			urlstr=  myurl + getString(R.string.json_url_getmsglst);
			HttpPost httpRequest = new HttpPost(urlstr);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid",Utils.userid));
			if (ctelno.equals("")) 
		    	params.add(new BasicNameValuePair("channelid","1234"));
			else
				params.add(new BasicNameValuePair("channelid",Utils.channelid)); 
			params.add(new BasicNameValuePair("start","0"));
			params.add(new BasicNameValuePair("count","200"));
			retstr = "";
			try {
				HttpEntity httpentity = new UrlEncodedFormEntity (params, "utf-8");
				httpRequest.setEntity(httpentity);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
					retstr = EntityUtils.toString(httpResponse.getEntity());
					Log.i(TAG,"GetMsgListresult = "+ retstr);  
				}
				else {  
					Log.i(TAG,"GetMsgListresult = request error");  
				}  
				httpclient.getConnectionManager().shutdown();
			} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
			} catch (ClientProtocolException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			}  
		}  

		JSONArray jsonArray;  
	    String datestr = "";
	    String msgstr = "";
	    String status = "";
	    try {
	    	if ((retstr.equals(""))==false){
	    		// total is parsed only so a non-numeric value ends here, leaving the list as it is;
	    		// its value is not used.
	    		Integer.valueOf(JSONDecode(retstr,"total")); 
	    		// count comes from element 0, because JSONDecode stops at the first message
	    		// element, which lacks the key; a count of 0 or less leaves the list as it is.
	    		int count = Integer.valueOf(JSONDecode(retstr,"count"));
	    		if ((count > 0)){
			        jsonArray = new JSONArray(retstr);  
			        Log.i("Number of Entries2",Integer.toString(jsonArray.length()));
		            List<Map<String, String>> data = new ArrayList<Map<String, String>>();  
			        // entry 0 holds the totals, messages start at 1
			        for (int i = 1; i < jsonArray.length(); i++) {  
			        	 Map<String,String> row = new HashMap<String,String>();  
			        	 JSONObject jsonObject = jsonArray.getJSONObject(i);
			        	 datestr = jsonObject.getString("datetime");
		            	 msgstr = jsonObject.getString("message");
		            	 // status is read and logged but not shown; a message missing any of the
		            	 // three keys throws JSONException and abandons the whole update.
		            	 status = jsonObject.getString("status");
		            	 row.put("dt", datestr);  
           	             row.put("msg", msgstr);  
			        	 data.add(row);  
			             Log.d("List",datestr+msgstr+status);
			        }
	    	
				// Keys dt and msg map to the date and title views in msg_listview.
				myadapter = new SimpleAdapter(this,data,R.layout.msg_listview, new String[] { "dt","msg" }, new int[] { R.id.listview_IssueDate, R.id.listview_ContTitle });  
			    msglist.setAdapter(myadapter);
	    		}
	    	} 
	    } catch (JSONException e) {  
	        e.printStackTrace();  
	    } catch (NumberFormatException e) {
	        e.printStackTrace();
	    }
	}

	//函数
	private void writedata(String mykey,String mydata){
		// commit writes synchronously to the private preferences file tspfile, which holds every
		// key that getdata reads.
		SharedPreferences preference = getSharedPreferences("tspfile", MODE_PRIVATE);
		preference.edit().putString(mykey,mydata).commit();
	}

	private String getdata(String mykey){
		SharedPreferences preference = getSharedPreferences("tspfile", MODE_PRIVATE);
		// A missing key returns "", which callers treat as not set.
		return preference.getString(mykey,"");
	}
	
	//Show数据
	private void setmarqee(){
		// The message is doubled with space padding so that the scrolling text repeats; when no
		// reply arrives, "0" scrolls. Focus is requested because a marquee TextView scrolls only
		// while it is focused or selected.
		String msg = getloopmsg();
		msg += "                      "+ msg + "                      ";
		marqueetxt.setText(msg);
		marqueetxt.requestFocus();
	}

	/**
	 * Newest GetJsonData instance; finish compares against it so that only the latest request's
	 * reply reaches retstr.
	 */
	private volatile GetJsonData lastRequest = null;

	class GetJsonData extends AsyncHttpRequest {
		int i;
		String msg;

		public GetJsonData(String url) {
			super(url);
			// Set in the constructor, before execute is called, so that a reply can never arrive
			// ahead of the registration.
			lastRequest = this;
			Log.d("GetJsonData","begin");
		}

		@Override
		public void finish(String body) {
			// The only writer of retstr on the async path; the polling loops in the callers read
			// it until it turns non-empty, so every request must clear retstr to "" first, and a
			// reply to an earlier request that timed out is dropped.
			if (lastRequest == this) retstr = body;
		}

		@Override
		public void updateview () {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d("GetJsonData","update");
		}

	}
	
	class BackToMenuClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Same steps as the sub-screen branch of onKeyDown; clearing showfg stops the message
			// list reload.
			setContentView(R.layout.main_menu);
			InterfaceMenu();
			ListenMenu();
			setmarqee();
			onSubScreen = 0;
			showfg = 0;
		}
	}
	
	private  class  MyThread  extends  Thread { 
	    @Override 
	    public   void   run() { 
	            try { 
	                    while (Utils.userid.compareTo("")==0){ 
	                            yield(); 
	                    } 
	            }  catch (Exception e) { 
	                    Log.d("__MyThread", e.getMessage()); 
	            } 
	    } 
	} 


}
