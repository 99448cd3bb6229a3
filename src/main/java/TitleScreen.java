/*
 * Title screen on RaceCanvas that draws a centred title image, turns commands into game actions,
 * and shows help, about and high-score Forms that return to the screen shown before them. Start
 * and continue set pendingAction and call finishWithAction, which passes new-game-or-continue to
 * the midlet and sets finished, read back by isActive. Sound commands flip recordData[1] between 0
 * and 1, refresh both canvases' commands, update MusicPlayer and save. onTick holds a splash phase
 * for 4000 units, then opens the menu once as the timer crosses 3000.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ************************
// SPLASH & TITLE SCREEN CLASS
// ************************

public class TitleScreen 
	extends RaceCanvas 
{
	/**
	 * 0 means none, 1 new game, 2 continue.
	 */
	private int pendingAction;
	/**
	 * stop and showIntro set it to 100000, past the 3000 window, so onTick no longer opens the
	 * menu.
	 */
	private int timer;
	private int frameTicks;
	private boolean firstRun = true;
    
    private boolean needsRedraw = true;
    
	private Form form;
	private int secondCount;
	
	public ScoreFormatter formatter;
	public RankTable scores;
	private String infoText;
	private int unusedCountA;
	private int unusedCountB;
	private boolean finished;
	private Displayable returnScreen;
	private Image splashImage;
	public Image titleImage;

	
	public TitleScreen() {
		this.timer = 0;
		}
    
    public void onLeave() {
    	this.timer = 0;
    }
    
	// ** Event Handling
	// ******************
	
	public synchronized void commandAction(final Command command, final Displayable displayable) {
		super.commandAction(command, displayable);
		if (command == exitCommand)
		{
			midlet.requestQuit();
		}
		else if (displayable == this.form && command == returnCommand) {
				Display display = Display.getDisplay(this.midlet);
				// Returning to this canvas resets the timer, so the menu opens again about 3000
				// units later.
				if (this.returnScreen == this) {
				this.timer = 0;
				}

				display.setCurrent(this.returnScreen);
				this.returnScreen = null;
				this.form = null;
				
		} else if (command == startCommand) {
			this.pendingAction = 1;
			finishWithAction();
		} else if (command == continueCommand) {
            this.pendingAction = 2;
			finishWithAction();
		} else if (command == helpCommand) {
			this.form = new Form("");
			this.form.addCommand(returnCommand);
			this.form.setCommandListener(this);
			this.form.setTitle(this.midlet.getString(1));
			this.form.append(this.infoText);
			Display display = Display.getDisplay(this.midlet);
			this.returnScreen = display.getCurrent();
			display.setCurrent(this.form);
		} else if (command == highScoresCommand) {
			showScoreForm(Display.getDisplay(this.midlet).getCurrent());
		} else if (command == aboutCommand) {
			this.form = new Form("");
			this.form.addCommand(returnCommand);
			this.form.setCommandListener(this);
			this.form.setTitle(this.midlet.getString(11));
			this.form.append("版权所有:示例开发商\n www.developer.example\n 电话：\n中国总发行：\n更多精彩游戏请访问：");

			Display display = Display.getDisplay(this.midlet);
			this.returnScreen = display.getCurrent();
			display.setCurrent(this.form);
		} else if ((command == soundOnCommand) || (command == soundOffCommand)) {
			// Toggles 0 to 1 and 1 to 0; sound is on when the result is 1.
			recordData[1] += 1;
			recordData[1] %= 2;
			updateCommands();
			this.formatter.updateCommands();
			MusicPlayer.setSoundEnabled(recordData[1] == 1);
			
	        saveData();
		}
	}

	// ** Render Methods
	// ******************

	public void render(Graphics g) {
		if (this.needsRedraw) {
			if (Display.getDisplay(this.midlet).isColor())
				g.setColor(0x000000);
			else {
				g.setColor(0xffffff);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}
        // Drawing happens once per needsRedraw, which showNotify, restart and the splash phase
        // set.
        if (this.needsRedraw) {
        	needsRedraw = false;
        	drawTitleImage(g);
        	}
	}

	private void drawTitleImage(Graphics g) {
		if (this.titleImage == null) {
			return;
		}
		// Centres the base area on the screen, then the image within it: a 240-wide screen,
		// 176-wide base and 176-wide image give x = 32 + 0 = 32.
		int xOffset = (getWidth() - this.baseWidth) / 2;
		int yOffset = (getHeight() - this.baseHeight) / 2;
		int xPos = xOffset + (this.baseWidth - this.titleImage.getWidth()) / 2;
		int yPos = yOffset + (this.baseHeight - this.titleImage.getHeight()) / 2;
		g.drawImage(this.titleImage, xPos, yPos, Graphics.LEFT | Graphics.TOP);
	}

	public void stop() {
		super.stop();
		MusicPlayer.stopPlayback();
		this.timer = 100000;
		this.splashImage = null;
		
	}

	// ** Functions
	// *************
	
	public void resetTimer() {
		this.timer = 0;
	}

	public void handleKey(int keyCode, int gameAction) {
		showMenu();
	}

	public boolean isActive() {
		return this.finished;
	}

	public void setFormatter(ScoreFormatter formatter) {
		this.formatter = formatter;
	}

	public void setScores(RankTable scores) {
		this.scores = scores;
	}

	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	public void showIntro() {
		showScoreForm(this);
		this.timer = 100000;
	}

	public void init(Object extra) throws Exception {
		super.init(extra);
		try {
			this.splashImage = Image.createImage("/splash.png");
		} catch (Exception ex) {
			this.splashImage = null;
		}
	}

	private void showScoreForm(Displayable current) {
		this.form = new Form("");
		this.form.addCommand(returnCommand);
		this.form.setCommandListener(this);
		this.form.setTitle(this.midlet.getString(2));
		String str = "";
		int i;
		String line;
		if (this.scores != null) {
			for (i = 0; i < this.scores.getRowCount(); i++) {
				// Each row gives its name line, then one numbered line per column, then a blank
				// line: scores 500 and 300 give the name, then 1. 500, then 2. 300.
				str = str + this.midlet.getString(20 + i);
				str = str + "\n";
				for (int j = 0; j < this.scores.getColCount(); j++) {
					line = "";
					line = line + (j + 1);
					line = line + ". ";
					line = line + this.formatter.formatNumber(this.scores.getScore(i, j));
					str = str + line;
					str = str + "\n";
				}
				str = str + "\n";
			}
		}

		this.form.append(str);
		this.returnScreen = current;
		Display.getDisplay(this.midlet).setCurrent(this.form);
	}

	public void showNotify() {
		super.showNotify();
		this.needsRedraw = true;
	}

	private void finishWithAction() {
		// Start sends true and continue sends false; clearing pendingAction makes onTick sleep
		// again.
		this.midlet.setNewGame(this.pendingAction == 1);
		this.finished = true;
		this.pendingAction = 0;
	}

	public void restart() {
		try {
			// The title image is loaded once and kept across restarts.
			if (this.titleImage == null)
				this.titleImage = Image.createImage("/title.png");
		} catch (Exception ex) {
			}
		this.pendingAction = 0;
		this.finished = false;
		this.needsRedraw = true;
		super.restart();
	}

	public void onTick(int interval, int modulo) {
		try {
			this.frameTicks += interval;
			if (this.frameTicks > 20) {
				this.frameTicks = 0;
				this.secondCount += 1;
			}
			this.timer += interval;
			if (this.splashImage != null) {
				this.needsRedraw = true;
	            // While the splash lasts the method returns early, skipping the menu check and the
	            // music start. At 4000 the splash is dropped and timing restarts from 0 on the
	            // same tick.
	            if (this.timer < 4000) {
	    			return;
	    		}
                this.splashImage = null;
                this.timer = 0;
            }
			// With interval 70, the tick that brings the timer to 2940 sees 3010 >= 3000 and opens
			// the menu; the next tick, at 3010, fails timer <= 3000.
			if ((this.timer + interval >= 3000) && (this.timer <= 3000)) {
				showMenu();
			}
			if (this.firstRun) {
				this.firstRun = false;
				MusicPlayer.playTitle();
			}
			// With no pending action each tick sleeps 10 ms; actions 1 and 2 skip the sleep.
			switch (this.pendingAction) {
			default:
				Thread.sleep(10L);
			case 1:
			case 2:
			}
		} catch (Exception ex) {
		}
	}
}
