package syronor.togabito;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the game from DownloadActivity and plays the input given in
 * -Dinput, a list of keys (BACK MENU UP DOWN LEFT RIGHT CENTER), taps (x,y in the 960x640 game
 * area) and numbers of frames to wait. After each scene change it prints the scene and what it
 * shows. Not a test: surefire runs it only when named with -Dtest=GameLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	private GameDriver game;
	private ModelBase printed;

	@Test
	public void play() throws Exception {
		// Behind the licence check: DownloadActivity fetches the data (OK pressed on its dialog)
		// from the download server stand-in, then starts the game.
		game = new GameDriver(DownloadDriver.downloadAndStart());
		System.out.println("== DownloadActivity: data in " + game.activity
				.getSharedPreferences(DownloadActivity.SAVE_NAME, 0).getString(DownloadActivity.FILE_PATH, ""));
		for (String token : System.getProperty("input", "").trim().split("\\s+")) {
			if (token.isEmpty())
				continue;
			System.out.println("> " + token);
			if (token.matches("\\d+")) {
				for (int i = Integer.parseInt(token); i > 0; i--)
					frame();
			} else if (token.contains(",")) {
				String[] xy = token.split(",");
				game.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			} else {
				game.key(KeyEvent.keyCodeFromString(token.equals("CENTER") ? "DPAD_CENTER"
						: token.length() < 6 && !token.equals("BACK") && !token.equals("MENU") ? "DPAD_" + token : token));
			}
			frame();
		}
		for (int i = 0; i < 30; i++)
			frame();
		print();
	}

	private int settle;

	private void frame() {
		game.frames(1);
		if (game.scene() != printed && ++settle > 20) {
			print();
		}
	}

	private void print() {
		printed = game.scene();
		settle = 0;
		// Letters drawn one sprite each are joined into their line.
		String shown = String.join(", ", game.shown()).replace("\", \"", "");
		System.out.println("== " + printed.getClass().getSimpleName() + ": " + shown);
	}
}
