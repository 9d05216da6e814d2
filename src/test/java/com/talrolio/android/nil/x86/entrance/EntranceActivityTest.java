package com.talrolio.android.nil.x86.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EntranceActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.get();
	}

	private static EntranceActivity page(Intent intent) {
		return Robolectric.buildActivity(EntranceActivity.class, intent).setup().get();
	}

	/** The page the given one starts, once it has started one (the server call runs in a thread). */
	private static EntranceActivity next(Activity by) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(by).getNextStartedActivity();
			if (intent != null) {
				return page(intent);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no page started");
	}

	private static EntranceActivity click(EntranceActivity page, int button) throws Exception {
		page.findViewById(button).performClick();
		return next(page);
	}

	/** Types text into the field as the keyboard does, after checking it asks for a text keyboard. */
	private static void type(EntranceActivity page, int field, String text) {
		EditText edit = (EditText) page.findViewById(field);
		edit.setText("");
		EditorInfo info = new EditorInfo();
		edit.onCreateInputConnection(info).commitText(text, 1);
		assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType & InputType.TYPE_MASK_CLASS);
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static EntranceActivity choicePage() throws Exception {
		EntranceActivity declare = page(new Intent(RuntimeEnvironment.getApplication(), EntranceActivity.class));
		return click(declare, R.id.entrance_next_step);
	}

	@Test
	public void registersTheDevicesGoogleAccountThenLogsInWithIt() throws Exception {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("viewer@mail.example", "com.google"));
		EntranceActivity register = click(choicePage(), R.id.entrance_selection_register);
		assertEquals("viewer@mail.example", text(register, R.id.entrance_register_email));
		EntranceActivity done = click(click(register, R.id.entrance_next_step), R.id.entrance_next_step);
		int number = PreferenceManager.getDefaultSharedPreferences(done).getInt("userCode", 0);
		assertTrue(number > 59999);
		assertEquals(done.getString(R.string.register_succesfull_notify, number),
				text(done, R.id.entrance_declare_content));
		done.findViewById(R.id.entrance_next_step).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());

		EntranceActivity login = click(choicePage(), R.id.entrance_selection_login);
		assertEquals("viewer@mail.example", text(login, R.id.entrance_login_email));
		assertEquals("" + number, text(login, R.id.entrance_login_id));
		EntranceActivity loggedIn = click(click(login, R.id.entrance_next_step), R.id.entrance_next_step);
		assertEquals(login.getString(R.string.login_success), text(loggedIn, R.id.entrance_declare_title));
	}

	@Test
	public void anEmptyEmailIsAskedForAndAnUnknownOneIsRefused() throws Exception {
		EntranceActivity choice = choicePage();
		EntranceActivity register = click(choice, R.id.entrance_selection_register);
		register.findViewById(R.id.entrance_next_step).performClick();
		assertEquals(register.getString(R.string.email_is_null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(register).getNextStartedActivity());

		EntranceActivity login = click(choice, R.id.entrance_selection_login);
		type(login, R.id.entrance_login_email, "stranger@mail.example");
		((EditText) login.findViewById(R.id.entrance_login_id)).setText("60000");
		EntranceActivity failed = click(click(login, R.id.entrance_next_step), R.id.entrance_next_step);
		assertEquals(login.getString(R.string.login_failed), text(failed, R.id.entrance_declare_title));
		assertEquals(login.getString(R.string.email_usernum_not_fit), text(failed, R.id.entrance_declare_content));
	}

	@Test
	public void cancelOnTheProgressPageOpensNoResultPage() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntranceActivity.class)
				.putExtra("page_style", EntranceActivity.PAGE_PROGRESS)
				.putExtra("last_id", EntranceActivity.PAGE_REGISTER)
				.putExtra("register_email", "late@mail.example");
		EntranceActivity progress;
		// the stub server routes nothing while its lock is held: the user cancels before the answer
		synchronized (StubServer.get()) {
			progress = page(intent);
			progress.findViewById(R.id.entrance_previous_step).performClick();
		}
		progress.method.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress.isFinishing());
		assertNull(shadowOf(progress).getNextStartedActivity());
	}
}
