package dorlaren.android.ontime.bauers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test run: starts the stand-in forecasting server,
 * launches the app under Robolectric as Android would (MyApp, then the launcher activity, then
 * any activity that it starts), lets it run for a while, and writes a picture of the top
 * activity's window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.startServer();
		try {
			Activity top = AppHost.launch().get();
			while (shadowOf(top).peekNextStartedActivityForResult() != null) {
				top = AppHost.openPicker(top);
			}
			long end = System.currentTimeMillis() + 8000;
			AppHost.waitFor(() -> System.currentTimeMillis() > end);

			View window = top.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			File file = new File("target/screen.png").getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Top activity: " + top.getClass().getName());
			System.out.println("Screen: " + file);
		} finally {
			AppHost.stopServer();
		}
	}
}
