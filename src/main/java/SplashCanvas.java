/*
 * Shows a startup splash. run() ticks every 200 ms, swaps the logo on tick 5, and stops after tick
 * 10 or at the first key press. It then forces a final paint, drops the logo and calls
 * midlet.initialize(). paint centres the logo on white, and once running is false or frameCount
 * reaches 9 it covers the screen with a black please-wait screen instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SplashCanvas extends GameCanvas
implements Runnable {
	private byte frameCount;
	private Image logoImage;
	private boolean running;
	private GameMIDlet midlet;

	public SplashCanvas(GameMIDlet midlet) {
		super(false);
		this.running = true;

		this.frameCount = 0;
		super.setFullScreenMode(true);
		this.midlet = midlet;
		try {
			// A failed load leaves the logo null, so paint just shows white.
			this.logoImage = Image.createImage("/cmcc.png");
		} catch (IOException e) {
		}

	}

	protected void keyPressed(int keyCode) {
		this.running = false;
	}

	public void paint(Graphics g) {
		try {
			int width = getWidth();
			int height = getHeight();
			g.setColor(16777215);
			g.fillRect(0, 0, width, height);
			if (this.logoImage != null) {
				int logoWidth = this.logoImage.getWidth();
				int logoHeight = this.logoImage.getHeight();
				g.drawImage(this.logoImage, (width - logoWidth) / 2, (height - logoHeight) / 2, Graphics.LEFT | Graphics.TOP);
			}
			if ((!(this.running)) || (this.frameCount >= 9))
			{
				g.setColor(0);
				g.fillRect(0, 0, width, height);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
				g.setColor(16776960);
				g.drawString("请稍候...", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		catch (RuntimeException e) {
		}
	}

	public void run() {
		try {
			while (this.running)
			{
				// Tick 9 repaints with the wait screen; tick 10 ends the loop without a repaint.
				this.frameCount = (byte)(this.frameCount + 1);
				if (this.frameCount == 5)
					this.logoImage = Image.createImage("/Logo2.png");
				if (this.frameCount >= 10)
					this.running = false;
				else
					repaint();
				Thread.sleep(200L);
			}

			repaint();
			// serviceRepaints makes the wait screen appear before initialize runs on this thread.
			serviceRepaints();
			this.logoImage = null;
			this.midlet.initialize();
		}
		catch (IOException e) {
		} catch (InterruptedException e) {
		} catch (RuntimeException e) {
		}
	}
}
