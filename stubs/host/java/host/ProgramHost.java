// The start command (README): runs the program here as its device and host would. Robolectric is
// the device, in its native graphics mode so that screens draw real pixels; the pom puts the native
// stand-in on java.library.path and sends HTTP to the stub server, started here. It launches the
// manifest's launcher activity and follows the activities the program starts, printing each
// screen's title and visible texts and saving a PNG of it under target/screens/, until a screen
// waits for the user. It starts the program three times: without the codec plugin; with the
// plugin zip on the memory card where the splash looks for a local copy (first start); and again
// (a later start). Run by surefire on request only (its name is not a test's).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrolio.android.nil.x86.library.NativeLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ProgramHost {
	private final File screens = new File("target/screens");
	private int count = 0;

	@Test
	public void start() throws Exception {
		File zip = new File(StubServer.get().dataDir(), "update/plugin/ffmpeg_plugin.zip");
		File plugin = new File("/data/data/com.talrolio.android.nil.x86/ffmpeg", NativeLibrary.getNativeFFmpegLibFileName());
		plugin.delete();
		screens.mkdirs();
		launch("without the codec plugin");
		File copy = new File(Environment.getExternalStorageDirectory(), ".mobo/library/" + NativeLibrary.getNativeFFmpegLibFileName().replace(".so", ".zip"));
		copy.getParentFile().mkdirs();
		Files.copy(zip.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		launch("the plugin zip on the memory card, first start");
		launch("a later start");
		plugin.delete();
	}

	private void launch(String label) throws Exception {
		System.out.println("==== " + label);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null && intent.getComponent() != null) {
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// the program works in threads: a screen that starts no other within 5 s waits for the user
			intent = null;
			for (int i = 0; i < 100 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(screen).getNextStartedActivity();
				Thread.sleep(intent == null ? 50 : 0);
			}
			show(screen);
		}
		if (intent != null) {
			System.out.println("---- starts " + intent);
		}
	}

	private void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		File png = new File(screens, ++count + "-" + screen.getClass().getSimpleName() + ".png");
		System.out.println("---- " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\" (" + png + ")");
		texts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("     " + ((TextView) view).getText().toString().replace("\n", "\n     "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
