/**
 * A RaceCanvas that prints scores as plain decimals and, if hidden while running and unpaused,
 * shows the menu after super.hideNotify.
 */
public class ScoreFormatter
 extends RaceCanvas
{
	public String formatNumber(int score)
	{
		return "" + score;
	}

	public void setBestScore(int score) {
	}

	public boolean isReady() {
		return true;
	}

	public void hideNotify() {
	    boolean needsMenu = (this.running) && (!isPaused());

	    super.hideNotify();

	    if (needsMenu)
	      showMenu();
	}
}
