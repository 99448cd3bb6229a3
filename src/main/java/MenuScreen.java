/*
 * Draws a menu of six boxed entries, plus a continue entry above them while midlet.gameCanvas
 * reports active, and full-screen help, about and high-score pages. keyPressed moves the static
 * selectedIndex with the up and down keys. On confirm it raises one of TitleScreen's commands,
 * toggles sound or sets one of the three page flags. paint checks those flags before drawing the
 * menu, so a set flag replaces the menu until the right soft key clears all three.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends TitleScreen {
	/**
	 * -1 is the continue entry and 0 to 5 are the fixed entries in drawing order; being static,
	 * the position carries over to any new MenuScreen.
	 */
	public static int selectedIndex = 0;

	/**
	 * Y of the new-game label; each later entry sits 18 px lower.
	 */
	int menuTop = 75;
	/**
	 * Extra downward shift; paint sets it to 20 once the game canvas is active, and this class
	 * never sets it back to 0.
	 */
	int menuOffset = 0;
	boolean showHelp = false;
	String[] helpLines;
	boolean showAbout = false;
	String[] aboutLines;
	boolean showScores = false;

	public MenuScreen() {
		helpLines = new String[]{
			"你，艾洛，想成为最神勇","的警探。打败通缉已久的","三个罪犯，树立威名。",
			"抓住你目前的罪犯来打开","下一个赛道。","注意躲避其他人的干扰！",
			"赛车会自动加速",
			"左转-左方向键，4",
			"右转-右方向键，6",
			"刹车-下方向键，8"
		};
		aboutLines = new String[]{
			"示例发行商","科技公司","客服电话：","000-0000000",
			"service@publisher.example","内容提供：","示例开发商","软件公司"
		};
		MusicPlayer.playTitle();
	}

	/**
	 * Draws two triangles of 1-px columns around the selected entry. The left one, columns x-3 to
	 * x+2 with heights 11 down to 1, points right; the right one, mirrored at x+87, points left.
	 * With x=45 they span columns 42..47 and 129..134.
	 */
	public void drawCursor(Graphics g, int x, int y) {
		y = y + 3;
		g.setColor(255);
		g.fillRect(x - 3, y - 3, 1, 11);
		g.fillRect(x - 2, y - 2, 1, 9);
		g.fillRect(x - 1, y - 1, 1, 7);
		g.fillRect(x - 0, y - 0, 1, 5);
		g.fillRect(x + 1, y + 1, 1, 3);
		g.fillRect(x + 2, y + 2, 1, 1);

		g.fillRect((x + 72 + 15) - 3, y + 3, 1, 1);
		g.fillRect((x + 72 + 15) - 2, y + 2, 1, 3);
		g.fillRect((x + 72 + 15) - 1, y + 1, 1, 5);
		g.fillRect((x + 72 + 15) - 0, y + 0, 1, 7);
		g.fillRect((x + 72 + 15) + 1, y - 1, 1, 9);
		g.fillRect((x + 72 + 15) + 2, y - 2, 1, 11);
	}

	// raw key codes: -1 up, -2 down; left soft key, 5 or fire confirms; right soft key goes back
	protected void keyPressed(int keyCode) {
		// On the help, about and score pages only the back key (the right soft key) counts.
		if ((this.showHelp || this.showAbout || this.showScores) && keyCode != this.rightSoftKey) return;
		// Up from 0 reaches -1, which stays only while the game is active and otherwise wraps to
		// 5; up from -1 gives -2, which also wraps to 5.
		if (keyCode == -1)
		{
			selectedIndex--;
			if (selectedIndex < 0) {
				if (!this.midlet.gameCanvas.isActive() || selectedIndex < -1)
					selectedIndex = 5;
			}
		}
		else if (keyCode == -2)
		{
			selectedIndex++;
			// Down from 5 wraps to -1 when a game can be continued, otherwise to 0.
			if (selectedIndex > 5) {
				if (this.midlet.gameCanvas.isActive()) selectedIndex = -1;
				else selectedIndex = 0;
			}
		}
		if (keyCode == this.leftSoftKey || keyCode == KEY_NUM5 || keyCode == this.fireKey)
		{
			if (selectedIndex == -1)
			{
				// Continue goes through continueCommand. TitleScreen turns that into pendingAction
				// 2, so finishWithAction calls setNewGame(false).
				super.commandAction(continueCommand, null);
			} else if (selectedIndex == 0)
			{
				super.commandAction(startCommand, null);
			} else if (selectedIndex == 1) {
				this.showScores = true;
			} else if (selectedIndex == 2) {
				// soundState flips first so the next paint shows the new label. The command goes
				// to TitleScreen before playTitle so that MusicPlayer's enabled flag is already
				// updated, since playTitle does nothing while that flag is false.
				if (soundState == 0) {
					soundState = 1;
					super.commandAction(soundOnCommand, null);
					MusicPlayer.playTitle();
				} else {
					soundState = 0;
					super.commandAction(soundOffCommand, null);
					MusicPlayer.stopMusic();
				}
			} else if (selectedIndex == 3) {
				this.showHelp = true;
			} else if (selectedIndex == 4) {
				this.showAbout = true;
			} else if (selectedIndex == 5) {
				super.commandAction(exitCommand, null);
			}
		} else if (keyCode == this.rightSoftKey)
		{
			// Back clears every page flag at once, so any page returns to the menu.
			this.showHelp = false;
			this.showAbout = false;
			this.showScores = false;
		}
		repaint();
	}

	public void paint(Graphics g) {
		System.out.println("sm_soundsEnabled");

		g.setClip(0, 0, this.baseWidth, this.baseHeight);
		// Only one page flag is set at a time, since keyPressed sets one per confirm and ignores
		// all keys but back while any is set.
		if (this.showHelp)
		{
			int left = 1;
			int top = 2;
			int height = 18;
			g.setColor(0);
			g.fillRect(0, 0, this.baseWidth, this.baseHeight);
			g.setColor(255, 255, 255);

			for (int i = 0; i < this.helpLines.length; i++) {
				// Lines are 18 px apart starting at y=2, so the tenth help line is at y=164.
				g.drawString(this.helpLines[i], left, top + i * height, Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(233, 255, 233);

			g.drawString("返回", this.baseWidth - 1, this.baseHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);

			return;
		}
		if (this.showAbout)
		{
			int left = 1;
			int top = 2;
			int height = 18;
			g.setColor(0);
			g.fillRect(0, 0, this.baseWidth, this.baseHeight);
			g.setColor(255, 255, 255);

			for (int i = 0; i < this.aboutLines.length; i++) {
				g.drawString(this.aboutLines[i], left, top + i * height, Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(233, 255, 233);

			g.drawString("返回", this.baseWidth - 1, this.baseHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);

			return;
		}
		if (this.showScores) {
			int height = 18;
			int topMargin = 30;
			int namePos = 1;
			int scorePos = 60;

			g.setColor(0);

			g.fillRect(0, 0, this.baseWidth, this.baseHeight);

			String[] formattedScores = new String[4];
			String[] names = new String[4];
			String[] scores = new String[4];
			// Each row gets its name from midlet string 20 + row and only its column-0 score, as
			// the inner loop runs just for j=0; the arrays hold four rows.
			if (this.scores != null) {
				for (int i = 0; i < this.scores.getRowCount(); i++) {
					names[i] = this.midlet.getString(20 + i);

					for (int j = 0; j < 1; j++) {
						scores[j] = ("" + this.formatter.formatNumber(this.scores.getScore(i, j)));
						formattedScores[i] = scores[j];
					}
				}
			}

			g.setColor(230, 230, 230);
			g.drawString("高分榜", this.baseWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);

			// Row i is drawn at y = 30 + 18*i, with the name at x=1 and the score at x=60, e.g.
			// row 2 at y=66.
			for (int i = 0; this.scores != null && i < this.scores.getRowCount(); i++) {
				g.drawString(names[i], namePos, topMargin + i * height, Graphics.LEFT | Graphics.TOP);
				g.drawString(formattedScores[i], scorePos, topMargin + i * height, Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(233, 255, 233);
			g.drawString("返回", this.baseWidth - 1, this.baseHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);

			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, this.baseWidth, this.baseHeight);
		g.drawImage(this.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		int cursorPos = 45;
		// With a game active seven boxes are drawn, i=-1..5, at yPos = 74 + 20 + 18*i, so the
		// continue box sits at y=76 and the new-game box at y=94; each box is 72 px wide and
		// centred.
		if (this.midlet.gameCanvas.isActive()) {
			this.menuOffset = 20;

			for (int i = -1; i < 6; i++) {
				int yPos = this.menuTop - 1 + this.menuOffset + i * 18;
				g.setColor(33023);
				g.fillRoundRect(this.baseWidth / 2 - 36, yPos, 72, 18, 10, 10);

				g.setColor(202, 170, 50);
				g.drawRoundRect(this.baseWidth / 2 - 36, yPos, 72, 18, 10, 10);
			}
			g.setColor(255, 255, 255);
			// The continue label goes one 18 px row above new game, at 75 + 20 - 18 = 77.
			g.drawString("继续游戏", this.baseWidth / 2, this.menuTop + this.menuOffset - 18, Graphics.TOP | Graphics.HCENTER);
		} else {
			for (int i = 0; i < 6; i++) {
				int yPos = this.menuTop - 1 + this.menuOffset + i * 18;
				g.setColor(33023);
				g.fillRoundRect(this.baseWidth / 2 - 36, yPos, 72, 18, 10, 10);

				g.setColor(202, 170, 50);
				g.drawRoundRect(this.baseWidth / 2 - 36, yPos, 72, 18, 10, 10);
			}
		}
		g.setColor(255, 255, 255);
		g.drawString("新游戏", this.baseWidth / 2, this.menuTop + this.menuOffset, Graphics.TOP | Graphics.HCENTER);

		g.drawString("高分榜", this.baseWidth / 2, this.menuTop + 18 + this.menuOffset, Graphics.TOP | Graphics.HCENTER);


		// The sound label follows soundState: 1 shows on, any other value shows off.
		if (soundState == 1) {
			g.drawString("声音:开", this.baseWidth / 2, this.menuTop + 36 + this.menuOffset, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString("声音:关", this.baseWidth / 2, this.menuTop + 36 + this.menuOffset, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString("帮助", this.baseWidth / 2, this.menuTop + 54 + this.menuOffset, Graphics.TOP | Graphics.HCENTER);

		g.drawString("关于", this.baseWidth / 2, this.menuTop + 72 + this.menuOffset, Graphics.TOP | Graphics.HCENTER);


		g.drawString("退出", this.baseWidth / 2, this.menuTop + 90 + this.menuOffset, Graphics.TOP | Graphics.HCENTER);

		g.setColor(230, 230, 230);

		g.drawString("确定", 1, this.baseHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
		// The cursor y is menuTop + menuOffset + 2 + 18 * selectedIndex, matching each label row.
		switch (selectedIndex) {
		case -1:
			if (this.midlet.gameCanvas.isActive()) {
				drawCursor(g, cursorPos, this.menuTop + this.menuOffset + 2 - 18);
				break;
			}
			// A -1 left over after the game stops being active is moved to 0 here and falls
			// through to draw the cursor at new game.
			selectedIndex = 0;
		case 0:
			drawCursor(g, cursorPos, this.menuTop + this.menuOffset + 2);
			break;
		case 1:
			drawCursor(g, cursorPos, this.menuTop + this.menuOffset + 2 + 18);
			break;
		case 2:
			drawCursor(g, cursorPos, this.menuTop + this.menuOffset + 2 + 36);
			break;
		case 3:
			drawCursor(g, cursorPos, this.menuTop + this.menuOffset + 2 + 54);
			break;
		case 4:
			drawCursor(g, cursorPos, this.menuTop + this.menuOffset + 2 + 72);
			break;
		case 5:
			drawCursor(g, cursorPos, this.menuTop + this.menuOffset + 2 + 90);
			break;
		}
	}
}
