/*
 * Midlet that loads images and text lines when constructed, then on runGame makes a BoardCanvas
 * bound to itself the current screen.
 */
import javax.microedition.lcdui.Display;
import app.midlet.AppMidlet;
import app.util.ResourceLoader;

/**
 * Crazy Gems game midlet.
 */
public class CrazyGems extends AppMidlet {

	/**
	 * Lines of Strings.txt, shared statically; GemBoard.onFinished reads entry 14 when saving the
	 * score.
	 */
	static String[] texts;

	public CrazyGems() {
		super.title = "CrazyGems";

		try {
			ResourceLoader.loadImages(25);
			texts = ResourceLoader.readLines("/Strings.txt");
		} catch (Exception e) {
		}
	}

	public void runGame() {
		// 将当前显示器对象设置为游戏画布
		Display.getDisplay(this).setCurrent(new BoardCanvas(this));
	}
}
