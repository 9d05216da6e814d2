/*
 * Runs a multi-page welcome, register and login flow in which each page is a fresh instance of
 * this same activity, started with a "page_style" extra that picks the layout section to show.
 * Forms pass their input forward as extras. The progress page sends an XML-RPC call on a worker
 * thread and starts a success or failure page from the reply. Each page is opened with
 * startActivityForResult, so a RESULT_OK set on the success page unwinds every instance below it.
 * Login data that succeeds is kept in default shared preferences, which later login pages read.
 */
package com.talrolio.android.nil.x86.entrance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.library.NativeLibrary;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * Every field is per instance, so each page keeps its own state. The "intent" field is one reused
 * Intent per instance, so extras put on it by earlier clicks stay on it for later launches.
 */
public class EntranceActivity extends Activity {

	TextView declareTitle;
	TextView declareContent;

	EditText registerEmail;
	EditText loginEmail;
	EditText loginId;

	Button loginSec;
	Button registerSec;
	Button stepPreverous;
	Button stepNext;

	LinearLayout declareLayout;
	LinearLayout registerLayout;
	LinearLayout loginLayout;
	LinearLayout selectionLayout;
	LinearLayout progressLayout;

	// 1:欢迎界面，2：选择界面，3：注册界面，4：登录界面，5：注册进度界面，6：注册结果界面,7:注册完成
	public static final int PAGE_DECLARE = 1;
	public static final int PAGE_CHOICE = 2;
	public static final int PAGE_REGISTER = 3;
	public static final int PAGE_LOGIN = 4;
	public static final int PAGE_PROGRESS = 5;
	public static final int PAGE_LOGIN_FAILED = 6;
	public static final int PAGE_LOGIN_SUCCESS = 7;
	/**
	 * Passed as "result_code" to the failure page when the call raised an exception instead of
	 * returning a reply; changeContent checks it before looking at lastId.
	 */
	public static final int CONNECTE_EXCEPTION = 555;
	private static final int REQUEST_CODE = 1;

	/**
	 * Page this instance shows, read from "page_style" and defaulting to PAGE_DECLARE; the click,
	 * key and result handlers all branch on it.
	 */
	int id = 0;
	int userId;
	/**
	 * Server result code handed to the failure page; 444 is only the default when the extra is
	 * missing.
	 */
	int resultCode;
	/**
	 * Page that started the progress run (PAGE_REGISTER or PAGE_LOGIN). It is carried onward so
	 * the result pages know whether to show register or login wording.
	 */
	int lastId = 0;
	String userEmail = "";
	String registerEmailAdd = "";

	View seprater = null;
	ProgressBar progress = null;
	WebView emailToUs = null;
	Intent intent = null;
	XMLRPCMethod method = null;
	SharedPreferences sp = null;
	SharedPreferences.Editor edit = null;

	private XMLRPCClient client;
	private URI uri;
	final String mimeType = "text/html";
	final String encoding = "utf-8";
	/**
	 * font1/font2 and href1/href2 are the arguments substituted into the HTML-formatted string
	 * resources for the welcome title and the login help link.
	 */
	String font1 = "<font color=\"#FFFFFF\">";
	String font2 = "</font>";
	String href1 = "<a href=\"http://emailtous.example\">";
	String href2 = "</a>";
	/**
	 * Account address filled in when the SDK check in onCreate passes; it pre-fills the email
	 * fields and otherwise stays empty.
	 */
	String bindEmail = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.entrance_layout);

		// Explicit intent back to this class, so every next page is another instance of the
		// activity.
		intent = new Intent(EntranceActivity.this, EntranceActivity.class);
		uri = URI.create(Global.serverAddress);
		// One client per instance; XMLRPCMethod.run uses it from the worker thread.
		client = new XMLRPCClient(uri);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		edit = sp.edit();

		declareLayout = (LinearLayout) findViewById(R.id.entrance_declare_layout);
		selectionLayout = (LinearLayout) findViewById(R.id.entrance_selection_layout);
		registerLayout = (LinearLayout) findViewById(R.id.entrance_register_layout);
		loginLayout = (LinearLayout) findViewById(R.id.entrance_login_layout);
		progressLayout = (LinearLayout) findViewById(R.id.entrance_progress_layout);
		declareTitle = (TextView) findViewById(R.id.entrance_declare_title);
		declareContent = (TextView) findViewById(R.id.entrance_declare_content);
		declareContent.setMovementMethod(LinkMovementMethod.getInstance());
		registerEmail = (EditText) findViewById(R.id.entrance_register_email);
		loginEmail = (EditText) findViewById(R.id.entrance_login_email);
		loginId = (EditText) findViewById(R.id.entrance_login_id);
		loginSec = (Button) findViewById(R.id.entrance_selection_login);
		registerSec = (Button) findViewById(R.id.entrance_selection_register);
		seprater = (View) findViewById(R.id.entrance_declare_seprater);
		stepPreverous = (Button) findViewById(R.id.entrance_previous_step);
		stepNext = (Button) findViewById(R.id.entrance_next_step);
		emailToUs = (WebView) findViewById(R.id.entrance_login_email_us);
		emailToUs.setBackgroundColor(Color.TRANSPARENT);

		registerEmail.setOnClickListener(cleanContent);
		loginEmail.setOnClickListener(cleanContent);
		registerEmail.setInputType(33);
		loginEmail.setInputType(33);
		loginId.setOnClickListener(cleanContent);

		loginSec.setOnClickListener(mClickListener);
		registerSec.setOnClickListener(mClickListener);
		stepPreverous.setOnClickListener(mClickListener);
		stepNext.setOnClickListener(mClickListener);

		progress = (ProgressBar) findViewById(R.id.progress_bar);
		progress.setIndeterminate(true);

		// Extras default to 0, null, 444, page 1 and 0 when this is the first page of the flow.
		userId = getIntent().getIntExtra("userCode", 0);
		userEmail = getIntent().getStringExtra("userEmail");
		resultCode = getIntent().getIntExtra("result_code", 444);
		registerEmailAdd = getIntent().getStringExtra("register_email");
		id = getIntent().getIntExtra("page_style", 1);
		lastId = getIntent().getIntExtra("last_id", 0);
		if (id == PAGE_LOGIN) {
			String email = String.format(getText(R.string.forget_number)
					.toString(), font1, href1, href2, font2);

			emailToUs.loadDataWithBaseURL("", email, mimeType, encoding, null);
			// Returning true for every URL keeps the WebView from navigating at all. Only a tap on
			// the one known help link does anything: it opens an email chooser with a preset
			// recipient and subject.
			emailToUs.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					if (url != null && !"".equals(url)) {
						if (url.equalsIgnoreCase("http://emailtous.example/")) {
							String[] mailto = { "register@player.example" };
							Intent intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("message/rfc822");
							intent.putExtra(android.content.Intent.EXTRA_EMAIL,
									mailto);
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									"");
							intent.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									"get my beta num");
							EntranceActivity.this.startActivity(Intent
									.createChooser(intent, "Email"));
						}
					}
					return true;
				}
			});
		}
		int sdkVersion = NativeLibrary.getSDKVersionNumber();
		if (sdkVersion >= 5) {
			Log.i("tag", "init sdkversion = " + sdkVersion);
			bindEmail = GmailAccount.getGmailAccount(this);
		}

		if (id == PAGE_REGISTER) {
			registerEmail.setText(bindEmail);
		}
		// Stored by connectServer's callback after a successful login or registration; when no
		// account address is found, these pre-fill the login form, and an unsaved number shows as
		// "0".
		String tempEmail = sp.getString("userEmail", "");
		int tempId = sp.getInt("userCode", 0);
		if (bindEmail != null && !"".equals(bindEmail)) {
			loginEmail.setText(bindEmail);
		} else {
			loginEmail.setText(tempEmail);
		}
		loginId.setText(tempId + "");
		// Only makes the views of the chosen page visible; it never hides the others.
		try {
			changeContent(id);
		} catch (Exception e) {

			e.printStackTrace();
		}
		// Only the progress page talks to the server, and only when the launching page was
		// recorded; lastId picks register or login.
		if (id == PAGE_PROGRESS && lastId != 0) {
			connectServer(lastId);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}else if(id == PAGE_PROGRESS){
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// On the success page any key, not only Back, ends the flow with RESULT_OK, the same as
		// the Next button.
		if (id == PAGE_LOGIN_SUCCESS) {
			setResult(RESULT_OK);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Tapping an edit field clears its hint; the typed text is left alone.
	 */
	OnClickListener cleanContent = new OnClickListener() {

		@Override
		public void onClick(View v) {
			EditText e = (EditText) v;
			e.setHint("");
		}
	};

	OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// Register and login both open a new instance for that page and wait for its result.
			case R.id.entrance_selection_register:
				intent.putExtra("page_style", PAGE_REGISTER);
				startActivityForResult(intent, REQUEST_CODE);
				break;
			case R.id.entrance_selection_login:
				intent.putExtra("page_style", PAGE_LOGIN);
				startActivityForResult(intent, REQUEST_CODE);
				break;
			case R.id.entrance_previous_step:
				finish();
				break;
			case R.id.entrance_next_step:
				if (id == PAGE_LOGIN_SUCCESS) {
					setResult(RESULT_OK);
					finish();
				} else if (id == PAGE_REGISTER) {
					// The address is lower-cased before being sent forward. An empty field shows a
					// toast and opens no page.
					String content = registerEmail.getText().toString()
							.toLowerCase();
					if (content != null && !"".equals(content)) {
						intent.putExtra("page_style", PAGE_PROGRESS);
						intent.putExtra("last_id", id);
						intent.putExtra("register_email", content);
						startActivityForResult(intent, REQUEST_CODE);
					} else {
						showToast(getResources()
								.getString(R.string.email_is_null));
					}

				} else if (id == PAGE_LOGIN) {
					login();
				} else if (id == PAGE_DECLARE) {
					intent.putExtra("page_style", PAGE_CHOICE);
					startActivityForResult(intent, REQUEST_CODE);
				}
				break;
			}

		}
	};

	private void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets up the views for one page value. Values outside the seven constants leave the layout
	 * untouched.
	 */
	private void changeContent(int style) {

		switch (style) {
		case PAGE_REGISTER:
			registerLayout.setVisibility(View.VISIBLE);

			stepPreverous.setVisibility(View.VISIBLE);
			stepNext.setVisibility(View.VISIBLE);

			stepPreverous.setText(getResources().getString(R.string.returns));
			stepNext.setText(getResources().getString(R.string.next_step));
			break;
		case PAGE_CHOICE:
			selectionLayout.setVisibility(View.VISIBLE);

			stepPreverous.setVisibility(View.VISIBLE);
			stepNext.setVisibility(View.INVISIBLE);

			stepPreverous.setText(getResources().getString(R.string.returns));
			break;
		case PAGE_LOGIN:
			loginLayout.setVisibility(View.VISIBLE);

			stepPreverous.setVisibility(View.VISIBLE);
			stepNext.setVisibility(View.VISIBLE);

			stepPreverous.setText(getResources().getString(R.string.returns));
			stepNext.setText(getResources().getString(R.string.login));
			break;
		// The welcome, failure and success pages fall through to one case because they share
		// declareLayout; the inner if/else then sets their titles, text and buttons.
		case PAGE_DECLARE:

		case PAGE_LOGIN_FAILED:

		case PAGE_LOGIN_SUCCESS:

			declareLayout.setVisibility(View.VISIBLE);
			if (style == PAGE_DECLARE) {
				String welcomeTitle = String.format(getText(
						R.string.entrance_welcome_title).toString(),
						font1, font2)
						+ "<br><br>";
				welcomeTitle += getResources().getString(
						R.string.entrance_welcome);

				declareTitle.setVisibility(View.GONE);
				declareContent.setVisibility(View.VISIBLE);

				seprater.setVisibility(View.GONE);
				stepPreverous.setVisibility(View.VISIBLE);
				stepPreverous.setText(getResources().getString(R.string.skip));
				// Replaces mClickListener on this button for the welcome page only, so Skip ends
				// the flow with RESULT_CANCELED instead of the plain finish used elsewhere.
				stepPreverous.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

				stepNext.setVisibility(View.VISIBLE);

				declareContent.setText(Html.fromHtml(welcomeTitle));
				stepNext.setText(getResources().getString(R.string.next_step));
			} else if (style == PAGE_LOGIN_FAILED) {
				declareTitle.setVisibility(View.VISIBLE);
				declareContent.setVisibility(View.VISIBLE);
				seprater.setVisibility(View.VISIBLE);

				stepPreverous.setVisibility(View.VISIBLE);
				stepNext.setVisibility(View.INVISIBLE);

				stepPreverous
						.setText(getResources().getString(R.string.returns));
				// The failure text is chosen in order: connection exception first, then the server
				// code for the page that launched the call. For example, lastId PAGE_REGISTER with
				// resultCode -2 shows email_been_used, and -3 shows email_not_correct.
				if (CONNECTE_EXCEPTION == resultCode) {
					declareTitle.setText(getResources().getString(
							R.string.register_failed));
					declareContent.setText(getResources().getString(
							R.string.connected_exception));
				} else if (lastId == PAGE_REGISTER) {
					declareTitle.setText(getResources().getString(
							R.string.register_failed));
					if (resultCode == -2) {

						declareContent.setText(getResources().getString(
								R.string.email_been_used));
					} else if (resultCode == -3) {

						declareContent.setText(getResources().getString(
								R.string.email_not_correct));
					} else {
						declareContent.setText(getResources().getString(
								R.string.register_failed_notify));
					}

				} else if (lastId == PAGE_LOGIN) {
					declareTitle.setText(getResources().getString(
							R.string.login_failed));
					if (resultCode == -1) {
						declareContent.setText(getResources().getString(
								R.string.email_usernum_not_fit));
					} else {
						declareContent.setText(getResources().getString(
								R.string.login_failed_notify));
					}
				} else {
					declareTitle.setText(getResources().getString(
							R.string.register_failed));
					declareContent.setText(getResources().getString(
							R.string.connected_exception));
				}
			} else {
				declareTitle.setVisibility(View.VISIBLE);
				declareContent.setVisibility(View.VISIBLE);
				seprater.setVisibility(View.VISIBLE);

				// The success page hides Previous, so Next (or any key, see onKeyDown) is the only
				// way out, and both return RESULT_OK.
				stepPreverous.setVisibility(View.INVISIBLE);
				stepNext.setVisibility(View.VISIBLE);
				stepNext.setBackgroundResource(R.drawable.next_step_bg_2);
				stepNext.setText(getResources().getString(R.string.complate));
				if (lastId == PAGE_REGISTER) {
					// The number comes from the "userCode" extra that the progress page put on the
					// intent. If it is 0, the title and text keep whatever the layout has.
					if (userId != 0) {
						String content = String.format(getResources()
								.getString(R.string.register_succesfull_notify),
								userId);

						declareTitle.setText(getResources().getString(
								R.string.register_succesfull));
						declareContent.setText(content);
					}
				} else if (lastId == PAGE_LOGIN) {
					declareTitle.setText(getResources().getString(
							R.string.login_success));
					declareContent.setText(getResources().getString(
							R.string.login_success_notify));
				} else {
					declareTitle.setText("");
					declareContent.setText("");
				}
			}

			break;
		case PAGE_PROGRESS:
			progressLayout.setVisibility(View.VISIBLE);

			stepPreverous.setVisibility(View.VISIBLE);
			stepNext.setVisibility(View.INVISIBLE);

			stepPreverous.setBackgroundResource(R.drawable.prev_step_bg_2);
			stepPreverous.setText(getResources().getString(R.string.cancels));
			break;
		}
	}

	/**
	 * Picks the RPC method name, email and user number from the page that started the progress
	 * run. Any other value returns without a call. The reply reaches the anonymous callback on the
	 * main thread, which starts the success or failure page; exceptions are handled inside
	 * XMLRPCMethod.run.
	 */
	private void connectServer(int connectId) {
		String connectType = "";
		String email = "";
		int userIDS = 0;
		if (connectId == PAGE_REGISTER) {
			connectType = "registerUser";
			email = registerEmailAdd;
			userIDS = 0;
		} else if (connectId == PAGE_LOGIN) {
			connectType = "checkUserState";
			email = userEmail;
			userIDS = userId;
		} else {
			return;
		}

		method = new XMLRPCMethod(connectType, new XMLRPCMethodCallback() {

			@Override
			public void callFinished(Object result) {
				// A reply that comes after the user cancelled the progress page is dropped. The
				// reply is read as a map whose "result_code" must be an Integer; "user_num" is
				// optional, and anything that fails the cast counts as 0.
				if (result != null && !isFinishing()) {
					Message msg = new Message();
					HashMap tempMap = ((HashMap) result);
					int resultCode = (Integer) tempMap.get("result_code");
					int userNum = 0;
					if (tempMap.get("user_num") != null) {
						try {
							userNum = (Integer) tempMap.get("user_num");
						} catch (Exception e) {
							e.printStackTrace();
							userNum = 0;
						}
					}

					// Only a registration reply with a number above 59999 and a non-empty address
					// stores the new number and email. It also puts them on the intent so the
					// success page can show the number; for example, user_num 60001 with
					// result_code 0 is saved and shown.
					if (resultCode == 0 && userNum != 0
							&& !"".equals(registerEmailAdd) && userNum > 59999) {
						intent.putExtra("userCode", userNum);
						intent.putExtra("userEmail", registerEmailAdd);

						edit.putInt("userCode", userNum);
						edit.putString("userEmail", registerEmailAdd);
						edit.commit();
					}

					// A result code of 0 means success. After a login, the number and email that
					// were entered are saved so the next login form is pre-filled.
					if (resultCode == 0) {
						if (lastId == PAGE_LOGIN) {
							edit.putInt("userCode", userId);
							edit.putString("userEmail", userEmail);
							edit.commit();
						}
						intent.putExtra("last_id", lastId);
						intent.putExtra("page_style", PAGE_LOGIN_SUCCESS);
						startActivityForResult(intent, REQUEST_CODE);

					} else {
						intent.putExtra("last_id", lastId);
						intent.putExtra("result_code", resultCode);
						intent.putExtra("page_style", PAGE_LOGIN_FAILED);
						startActivityForResult(intent, REQUEST_CODE);

					}
				}
			}
		});

		// All request data goes in one map passed as the single RPC parameter; the time is in
		// whole seconds since the epoch.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("emailAddr", email);
		map.put("phoneModel", Build.MODEL);
		map.put("phoneVersion", Build.VERSION.RELEASE);
		map.put("versionNumber", new Integer(87));
		map.put("lang", Locale.getDefault().getLanguage());
		map.put("deviceID", "12345");
		map.put("platform", "universal");
		map.put("currentTime", (int) (System.currentTimeMillis() / 1000));
		map.put("userNum", userIDS);

		Object[] params = { map };
		method.call(params);
	}

	/**
	 * Checks that both fields are non-empty, parses the number, then opens the progress page
	 * carrying the email, number and PAGE_LOGIN as last_id. If parsing throws, Id stays 0, so the
	 * number is refused; for example, "abc" or "0" opens nothing.
	 */
	private void login() {
		String email = loginEmail.getText().toString().toLowerCase();
		String ID = loginId.getText().toString().toLowerCase();
		if (email == null || "".equals(email)) {
			showToast(getResources().getString(R.string.email_is_null));
			return;
		} else if (ID == null || "".equals(ID)) {
			showToast(getResources().getString(R.string.id_is_null));
			return;
		}

		int Id = 0;
		try {
			Id = Global.parseInt(ID);
		} catch (Exception e) {
			showToast(getResources().getString(R.string.id_is_null));
		}

		if (Id != 0) {
			intent.putExtra("page_style", PAGE_PROGRESS);
			intent.putExtra("last_id", id);
			intent.putExtra("userCode", Id);
			intent.putExtra("userEmail", email);
			startActivityForResult(intent, REQUEST_CODE);
		} else {
			showToast(getResources().getString(R.string.id_is_null));
		}

	}

	/**
	 * Runs one blocking XML-RPC call off the main thread. The Handler is built on the thread that
	 * creates this object, here the main thread from onCreate, so the callback runs there. As a
	 * Thread it can be started only once, so each call needs a new XMLRPCMethod.
	 */
	class XMLRPCMethod extends Thread {
		private Handler handler;
		private String method;
		private Object[] params;
		private XMLRPCMethodCallback callBack;

		public XMLRPCMethod(String method, XMLRPCMethodCallback callBack) {
			this.method = method;
			this.callBack = callBack;
			handler = new Handler();
		}

		public void call() {
			call(null);
		}

		/**
		 * Stores the parameters before start() so that run sees them.
		 */
		public void call(Object[] params) {
			this.params = params;
			start();
		}

		public void run() {
			try {
				final Object result = client.callEx(method, params);
				handler.post(new Runnable() {
					public void run() {
						callBack.callFinished(result);
					}
				});
			} catch (final XMLRPCFault e) {
				// On a fault or transport error this starts the failure page directly and
				// finishes, without a result and without using the callback. The code runs on the
				// worker thread. A page cancelled meanwhile opens nothing.
				if (isFinishing())
					return;
				intent.putExtra("last_id", lastId);
				intent.putExtra("result_code", CONNECTE_EXCEPTION);
				intent.putExtra("page_style", PAGE_LOGIN_FAILED);
				startActivity(intent);
				finish();
			} catch (XMLRPCException e) {
				if (isFinishing())
					return;
				intent.putExtra("last_id", lastId);
				intent.putExtra("result_code", CONNECTE_EXCEPTION);
				intent.putExtra("page_style", PAGE_LOGIN_FAILED);
				startActivity(intent);
				finish();
			}
		}
	}

	interface XMLRPCMethodCallback {
		void callFinished(Object result);
	}

}
