/*
 * Drives a full-screen game canvas and the menu attached to it. A caller first runs setMidlet,
 * then init, and then calls gameLoop over and over; each call measures the frame time, feeds a
 * five-frame average and a running total to onTick, and repaints while this canvas is shown. The
 * soft-key menu comes from commandList, which is sorted by priority and mirrored into menuList, so
 * a selected row maps back to its Command by index. The commands, recordData and continueEnabled
 * are static and shared by every instance; recordData[1] holds the sound flag saved in the
 * "AppData" store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class RaceCanvas extends GameCanvas implements CommandListener
{
    /**
     * Raw key codes for the two soft keys and the fire key, set to -6, -7 and -5 in the
     * constructor.
     */
    public int leftSoftKey;
    public int  rightSoftKey;
    public int  fireKey;
    public boolean menuLocked;
    public boolean gameStarted;
    private int totalTime;
    private Command backCommand;
    protected List menuList;
    private Vector commandList;
    /**
     * Five running sums for the sliding-window frame average; frameIndex marks the slot read next.
     */
    private int[] frameTimes;
    private CommandListener commandListener;
    private int frameIndex;
    private int avgFrameTime;
    private int defaultFrameTime;
    private int sleepCounter;
    private int maxFrameTime;
    protected GameMIDlet midlet;
    boolean running;
    private boolean paused;
    private long lastTime;
    public byte soundState;
    private Command selectCommand;
    public int baseHeight;
    public int baseWidth;
    static Command aboutCommand;
    static Command returnCommand;
    static boolean continueEnabled;
    static Command continueCommand;
    static Command exitCommand;
    static Command highScoresCommand;
    static Command helpCommand;
    static Command startCommand;
    static Command saveCommand;
    private Image softKeyImage;
    /**
     * Default record for the "AppData" store; byte 1 is the sound flag, where 1 means on.
     */
    static byte[] recordData = new byte[]{(byte)1, (byte)1, (byte)1};
    static Command soundOffCommand;
    static Command soundOnCommand;                

    static { continueEnabled = false; }

    public RaceCanvas() {
        // Passing false keeps key events coming to keyPressed, keyReleased and keyRepeated.
        super(false);
        this.baseWidth = 176;
        this.baseHeight = 208;
        this.leftSoftKey = -6;
        this.rightSoftKey = -7;
        this.fireKey = -5;
        this.paused = true;
        this.running = false;
        this.gameStarted = false;
        this.menuLocked = false;
        this.sleepCounter = 0;
        this.setFullScreenMode(true);
        this.frameTimes = new int[5];
        this.avgFrameTime = 20;
        this.maxFrameTime = 500;
        this.defaultFrameTime = 20;
    }

    /**
     * Keeps commandList ordered by rising priority and ignores a command already listed. A new
     * command goes before the first entry whose priority is strictly greater, so equal priorities
     * keep the order they were added in. From init the list becomes start(2), sound(3),
     * highScores(5), help(6), exit(8), and continue(1) later lands at the front.
     */
    public void addCommand(Command cmd)
    {
        if(this.commandList.contains(cmd))
            return;
        int index = -1;
        for(int i = 0; i < this.commandList.size(); i++)
        {
            Command c = (Command)this.commandList.elementAt(i);
            if(c.getPriority() > cmd.getPriority())
            {
                index = i;
                break;
            }
        }

        if(index == -1) {
            this.commandList.addElement(cmd);
            return;
        }
        this.commandList.insertElementAt(cmd, index);
    }
    public void onLeave(){}
    public void commandAction(Command cmd, Displayable screen){
        // Because || binds looser than &&, the back and select commands are handled whatever
        // screen sends them; only the list's implicit select is tied to menuList.
        if(screen == this.menuList && cmd == List.SELECT_COMMAND ||
                cmd == this.backCommand ||
                cmd == this.selectCommand)
        {
            if (cmd == this.backCommand)
            {
                this.onLeave();
                Display.getDisplay(this.midlet).setCurrent(this);
                while (this.menuList.size() > 0)
                {
                    // Emptying the list makes the next showMenu rebuild it and tells
                    // replaceCommand there are no rows to relabel.
                    this.menuList.delete(0);
                }
            } else {
                // This works only while menuList rows line up with commandList; showMenu and
                // replaceCommand keep the two in step.
                this.commandListener.commandAction((Command) this.commandList.elementAt(this.menuList.
                        getSelectedIndex()), this);
            }
        }
    }
    public void update(){}
    public void release(){}

    public void render(Graphics g)   { }

    public void stop()
    {
        this.running = false;
        this.paused = false;
    }
    /**
     * Runs one frame and returns, so the caller must loop. While paused or not on screen it sleeps
     * 100 ms instead of ticking. On every 251st call it sleeps 50 ms instead of 1 ms, which keeps
     * each pass yielding the CPU.
     */
    public void gameLoop()
    {
        try
        {
            if (!this.isPaused())
            {
                long time = System.currentTimeMillis();
                int t = (int)(time - this.lastTime);
                this.addFrameTime(t);
                // lastTime must move on every tick, or the next delta would count this frame a
                // second time.
                this.lastTime = time;
                this.onTick(this.avgFrameTime, this.totalTime);
                if (Display.getDisplay(this.midlet).getCurrent() == this)
                {
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    Thread.sleep(100L);
                }
            } else {
                Thread.sleep(100L);
            }
            if (++this.sleepCounter > 250)
            {
                Thread.sleep(50L);
                this.sleepCounter = 0;
            } else {
                Thread.sleep(1L);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Called when the canvas leaves the screen; pause keeps running set, so showNotify can resume
     * later.
     */
    public void hideNotify()
    {
        if ((this.running) && (!this.isPaused())) {
            this.pause();
        }
    }
    public boolean isPaused() { return this.paused; } 
    public boolean isRunning() { return this.running; }
    
    protected void keyPressed(int keyCode)
    {
        // The fire soft key is reported as key '5' with the FIRE game action
        if ((keyCode == this.leftSoftKey) && (!this.menuLocked))
        {
            // While menuLocked is set, the left soft key falls through to handleKey like any other
            // key.
            this.showMenu();
        } else if (keyCode == this.fireKey) {
            this.handleKey(KEY_NUM5, FIRE);
        } else {
            this.handleKey(keyCode, this.getGameAction(keyCode));
        }
    }
    public void handleKey(int keyCode, int gameKey) {}

    protected void keyReleased(int keyCode)
    {
        // Soft keys are dropped here so that opening the menu never sends a release or a repeat to
        // the game.
        if ((keyCode != this.leftSoftKey) && (keyCode != this.rightSoftKey)) {
            if (keyCode == this.fireKey) {
                this.onKeyReleased(KEY_NUM5, FIRE);
            } else {
                this.onKeyReleased(keyCode, this.getGameAction(keyCode));
            }
        }
    }
    public void onKeyReleased(int keyCode, int gameKey) {}

    protected void keyRepeated(int keyCode)
    {
        if ((keyCode != this.leftSoftKey) && (keyCode != this.rightSoftKey)) {
            if (keyCode == this.fireKey) {
                this.onKeyRepeated(KEY_NUM5, FIRE);
            } else {
                this.onKeyRepeated(keyCode, this.getGameAction(keyCode));
            }
        }
    }
    public void onKeyRepeated(int keyCode, int gameKey) {}
    public boolean isActive(){return true;}
    /**
     * Refreshes the sound and continue entries first, then rebuilds the labels in commandList
     * order and shows the midlet's menuScreen.
     */
    public void showMenu() {
        Display d = Display.getDisplay(this.midlet);
        this.updateCommands();
        if (this.menuList.size() > 0) {
            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }
        }
        for (int i = 0; i < this.commandList.size(); i++) {
            this.menuList.append((((Command)this.commandList.elementAt(i)).getLabel()), null);
        }
        d.setCurrent(this.midlet.menuScreen);
    }

    /**
     * When not running, the canvas is filled black on a colour display and white on a mono one.
     * The clip is reset afterwards so the soft-key image, 2 px from the left edge and anchored to
     * the bottom, is drawn even if render narrowed the clip.
     */
    public void paint(Graphics g){
        if(this.running)
            this.render(g);
        else {
            if(Display.getDisplay(this.midlet).isColor())
                g.setColor(0, 0, 0);
            else
                g.setColor(0xffffff);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.softKeyImage, 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
    }
    public void pause(){
        if(!this.paused)
            this.paused = true;
    }
    public void removeCommand(Command cmd) {
        this.commandList.removeElement(cmd);
    }
    /**
     * Swaps the command in place so its index and priority slot stay the same. When the menu has
     * rows, the same row is relabelled so that selection by index still finds the right command.
     */
    public void replaceCommand(Command oldCmd, Command newCmd) {
        int index = -1; 
        for (int i = 0; i < this.commandList.size(); i++) {
            if (this.commandList.elementAt(i) == oldCmd) {
                index = i; break;
            }
        } 
        if (index != -1) { this.commandList.setElementAt(newCmd, index);
            if (this.menuList.size() > 0) {
                this.menuList.set(index, newCmd.getLabel(), null);
            }
        }
    }

    /**
     * Refills the window as if every past frame took defaultFrameTime; the nested loops add 20 to
     * slot j once for each i ≥ j, leaving 100, 80, 60, 40, 20 when the default is 20.
     */
    private void resetTiming()
    {
        this.totalTime = 0;
        this.frameIndex = 0;
        for (int i = 0; i < this.frameTimes.length; i++) {
            this.frameTimes[i] = 0;
        }
        for (int i = this.frameTimes.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                this.frameTimes[j] = (this.frameTimes[j] + this.defaultFrameTime);
            }
        }
        this.avgFrameTime = this.defaultFrameTime;
    }
    /**
     * Unlike restart, this keeps the timing history. Resetting lastTime stops the time spent
     * paused from being counted as one long frame.
     */
    public void resume() {
        this.paused = false;
        this.running = true;
        this.updateCommands();
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * The change shows up only when updateCommands runs next, from showMenu, resume or restart.
     */
    public static void setContinueEnabled(boolean enabled)
    {
        continueEnabled = enabled;
    }
    public void setCommandListener(CommandListener l)
    {
        this.commandListener = l;
    }

    public void setMidlet(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }
    
    /**
     * Needs midlet to be set already, because it reads labels through getString. The shared
     * commands and the stored settings load only while startCommand is still null, so later
     * instances reuse them. On first run the store is empty and the default recordData is written;
     * otherwise record 1 replaces it.
     */
    public void init(Object arg) throws Exception
    {
        this.backCommand = new Command(this.midlet.getString(5), Command.BACK, 2);
        this.selectCommand = new Command(this.midlet.getString(19), Command.OK, 1);
        this.menuList = new List("激狂赛车", List.IMPLICIT);
        this.menuList.addCommand(this.backCommand);
        this.menuList.addCommand(this.selectCommand);
        this.menuList.setCommandListener(this);
        this.commandList = new Vector();
        if(startCommand == null) {
            try {
                RecordStore rs = RecordStore.openRecordStore("AppData", true);
                if(rs.getNumRecords() == 0)
                    rs.addRecord(recordData, 0, recordData.length);
                else
                    recordData = rs.getRecord(1);
                rs.closeRecordStore();
                rs = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A failed store read leaves recordData at its default, so sound starts enabled.
            MusicPlayer.setSoundEnabled(recordData[1] == 1);
            this.soundState = recordData[1];
            saveCommand = new Command(this.midlet.getString(4), Command.OK, 1);
            returnCommand = new Command(this.midlet.getString(5), Command.BACK, 2);
            continueCommand = new Command(this.midlet.getString(0), Command.SCREEN, 1);
            startCommand = new Command(this.midlet.getString(10), Command.SCREEN, 2);
            highScoresCommand = new Command(this.midlet.getString(2), Command.SCREEN, 5);
            helpCommand = new Command(this.midlet.getString(1), Command.SCREEN, 6);
            soundOnCommand = new Command(this.midlet.getString(14)+ this.midlet.getString(12), Command.SCREEN, 3);
            soundOffCommand = new Command(this.midlet.getString(14) + this.midlet.getString(13), Command.SCREEN, 3);
            aboutCommand = new Command(this.midlet.getString(11), Command.SCREEN, 7);
            exitCommand = new Command(this.midlet.getString(3), Command.EXIT, 8);
        }
        this.addCommand(startCommand);
        this.addCommand(helpCommand);
        this.addCommand(highScoresCommand);
        if(recordData[1] == 1)
            this.addCommand(soundOnCommand);
        else this.addCommand(soundOffCommand);
        this.soundState = recordData[1];
        this.addCommand(exitCommand);
        if(this.softKeyImage == null)
            this.softKeyImage = Image.createImage("/softkey.png");
    }
    public void showNotify(){
        if(this.running && this.isPaused())
            this.resume();
    }

    /**
     * Starts a fresh run with a reset timing window, unlike resume.
     */
    public void restart() {
        this.updateCommands();
        this.running = true;
        this.paused = false;
        this.resetTiming();
        this.lastTime = System.currentTimeMillis();
    }
    public void saveData()
    {
        try {
            // Passing false means this fails, and only prints the exception, when the store does
            // not exist yet; init normally creates it.
            RecordStore rs = RecordStore.openRecordStore("AppData", false);
            rs.setRecord(1, recordData, 0, recordData.length);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void onTick(int t, int time){}
    /**
     * soundState holds the flag the menu currently shows. When recordData[1] has changed, for
     * example from 1 to 0, soundOnCommand is swapped for soundOffCommand at the same menu
     * position.
     */
    void updateCommands() {
        if (this.soundState != recordData[1])
        {
            if (this.soundState == 1)
                this.replaceCommand(soundOnCommand, RaceCanvas.soundOffCommand);
            else
                this.replaceCommand(soundOffCommand, RaceCanvas.soundOnCommand);
            this.soundState = recordData[1];
        }
        // continueCommand is listed only while continueEnabled is true. Removing it first keeps it
        // from appearing twice.
        this.removeCommand(continueCommand);
        if (continueEnabled)
            this.addCommand(continueCommand);
    }
    /**
     * Each slot is zeroed when it is read and then gathers the next five frame times, so in steady
     * state the value read is the sum of the last five frames divided by 5: frames of 20, 20, 30,
     * 30 and 50 ms give 150/5 = 30.
     */
    private void addFrameTime(int time)
    {
        if (time > this.maxFrameTime)
        {
            // A long stall, such as 2000 ms spent in a dialog, counts as only 500 ms, so totalTime
            // and the average do not jump.
            time = this.maxFrameTime; 
        }
        this.totalTime += time;
        for (int i = 0; i < this.frameTimes.length; i++) {
            this.frameTimes[i] = (this.frameTimes[i] + time);
        } 
        int t = this.frameTimes[this.frameIndex] / this.frameTimes.length;
        this.frameTimes[this.frameIndex] = 0;
        this.frameIndex = (++this.frameIndex % this.frameTimes.length);
        this.avgFrameTime = t;
    }
}
