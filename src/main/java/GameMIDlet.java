/*
 * Runs the MIDlet's life cycle and switches the display between a menu screen and a race screen.
 * The constructor shows a splash canvas on its own thread. initialize then sets the string table,
 * builds the score table and both screens, starts the music player and starts a worker thread on
 * run(). That loop calls the current screen's gameLoop and turns a menu selection or a race exit
 * into a pending action, which showGame or showMenu carries out by stopping, pausing, resuming or
 * restarting the screens. pauseApp, requestQuit and destroyApp end the loop through shared flags,
 * and startApp starts it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	public RaceScreen gameCanvas;
	public MenuScreen menuScreen;
	/**
	 * Stays true until showGame first runs, so startApp resets to the menu if the app is paused
	 * and resumed before any race starts.
	 */
	private boolean firstStart = true;
	private Display display;
	private boolean initialized;
	private Thread gameThread;
	/**
	 * Null when the RankTable constructor throws, so showGame and the score-recording loop in
	 * showMenu check it before use.
	 */
	public RankTable hallOfFame;
	public static final int STATE_PRELOAD = -1;
	public static final int STATE_MENU = 0;
	public static final int STATE_GAME = 1;
	/**
	 * Static so getExtraString can reach it; it is null until initialize runs, so any string
	 * lookup before then throws.
	 */
	private static String[] activeStrings;
	/**
	 * Starts as STATE_PRELOAD, which run treats as neither screen, until initialize switches it to
	 * STATE_MENU.
	 */
	private int currentScreen = STATE_PRELOAD;
	private boolean finished;
	/**
	 * -1 means no screen switch is waiting; otherwise it holds STATE_MENU or STATE_GAME.
	 */
	private int pendingAction = -1;
	private boolean destroying;
	private boolean paused;
	private boolean newGame;
	private boolean quitRequested = false;

	/**
	 *  String initialization
	 */
    String[] stringTable = new String[]{

    "继续游戏", // 0
    "帮助", 
    "高分榜",
    "退出",
    "保存",

    "返回", // 5
    "选择级别",
    "高分",
    "输入姓名:",
    "级别",

    "新游戏", // 10
    "关于",
    "开",
    "关",
    "声音:",

    "振动:",  
    "更新",  
    "请等待，保存分数。。。",
    "菜单",
    "选择",  
    

    "初级赛", // 20
    "专家赛",
    "死亡赛",
    "自由赛",
    "选择赛道",
    
    "初级赛",
    "加速谷",
    "专家赛",
    "死亡赛",
    "未开启",
    
    "进程 %U", // 30
    "太棒了!\n我马上就要成功了。\n我才是最后的赢家！",
    "领先",
    "落后",
    "什么？竟然还有个警察\n敢向我挑战！\n自由赛现在打开了。",
    "挑战",
    
    "已选择加速。", // 36
    "返回",
    "艾洛",
    "迪克",
    "妮可",
    
    "卡诺",
    "麦拉",
    "你打败了 %U.",
    "秒",
    "你赢了第一关！",
    
    "你输了第一关。", // 46
    "%U 打败了你。",
    "艾洛:",
    "分钟",
    "分数:",
    
    "按任意键进入下一关", // 51
    "好棒啊！\n感觉真爽。", 
    "按任意键开始", 
    "比赛的时候到了!\n让我们较量一下吧！",
    "...",
    
    "我必须远离\n干扰保持速度。", // 56
    "让我装上\n最新的防磁引擎！",
    "如果下流星雨，\n会很难行驶的。",
    "好棒啊！\n感觉真爽。",
    "让我们保持加速，\n我会赢的！",
    
    "哈，又一个不自量\n力的笨蛋来自寻失败！", // 61
    "哈哈哈！\n这条赛道太简单了！", 
    "呵．．．\n那仅仅是 %U 秒！条子！",
    "又是你？你这次最好\n给我一个够格的较量！", // 64
    "你就是那个警察？\n让我给你点颜色看看。",
    
    "我希望你能干得\n漂亮点，亲爱的...", // 66
    "你不会让我输的，\n对吧宝贝儿？",
    "又一个不怕死的吗？\n如果你准备好了就开始吧！",

    "让我自我介绍一下，\n他们称呼我为终极警察！",    // 69

    "滚回家吧！\n我奶奶都比你开得好！",
    "还没什么损失。\n不过小心你后面！",
    "还在这里吗？\n你是不是该回家爬上床了？",
    "让我的名字发光，\n现在是我主宰的时候了！",
    
    "新赛道开启！", // 74
    "说明",
    "你打破了记录！祝贺你！", // 76
    "你赢得了比赛！",
    "你输掉了比赛。",
    
    "呵呵！我的新赛车，\n你这个大家伙！", // 79
    "嘿！该死的\n你想要这个东西吗？",
    "嘿！条子\n应该去监狱里待着试试！",
    "呵呵！你真是个\n讨厌的家伙，不是吗？",
    "呵呵！好好改造吧，\n秃头佬！嘿！",

    "呵呵！要是你输了\n就欠我10,000颗子弹！", // 84
    "嘿！你的驾照\n是抽奖得来的吗？",
    " 呵呵！看看你后面！\n车轮后面跟着的是什么！",
    "嘿！想不想来点好吃\n的子弹？等着我给你拿吧！",
    "来人啊！拦住那个\n丑八怪.不要让他好受！", // 88

    "那条子想较量一下吗？", // 89
    "不过是 %U 秒钟而已，\n我不会输给你的。",
    "还不错——让我们\n教那个条子学点规矩！",
    "目标:\n", // 92
    "你，艾洛想\n成为最神勇的警探\n打败在通缉已久的\n三个罪犯，树立威名。\n击败你目前的对手\n来打开下一个赛道。\n注意躲避其他人的干扰！",
    "\n控制:", // 94
    "\n赛车会自动加速\n1,4 - 左转\n3,6 - 右转\n5,8 - 刹车", // 95
    
    "演示", // 96
    "您已经体验了手机游戏的巨大乐趣，示例公司将发送一个链接到您的手机，您将可以用惊喜的价格购买超炫的游戏！", // 97
    "演示赛道"
    
    };
    
    /**
     * Handed to the menu screen as its info text in initialize.
     */
    String rulesText = "赛车会自动加速\n左转-左方向键，4\n右转-右方向键，6\n刹车-下方向键，8\n\n目标:\n你，艾洛，想成为最神勇的警探。打败通缉已久的三个罪犯，树立威名。\n抓住你目前的罪犯来打开下一个赛道。\n注意躲避其他人的干扰！\n";
    
    /**
     * Constructor
     */
    public GameMIDlet() {
        try {
            // Only the splash runs from the constructor; the screens and the worker thread are
            // created later in initialize.
            final SplashCanvas splashCanvas = new SplashCanvas(this);
            Display.getDisplay(this).setCurrent(splashCanvas);
            final Thread splashThread = new Thread(splashCanvas);
            splashThread.start();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    
    private void showGame() {
    	RaceCanvas.setContinueEnabled( true );
        menuScreen.stop();
        currentScreen = STATE_GAME;
        
        if( newGame ) {
            // An earlier race that has not asked to exit is stopped before the restart. On the
            // first start no race has run yet, so nothing is stopped.
            if(!gameCanvas.isExitRequested() && !firstStart ) {
                gameCanvas.stop();
            }
            
            gameCanvas.repaint();
            if( hallOfFame != null ) {                
                // Uses entry 0 of table 0, the same table showMenu inserts finished races into.
                gameCanvas.setBestScore( hallOfFame.getScore( 0, 0 ) );
            }
            else {
                gameCanvas.setBestScore( 0 );
            }
            gameCanvas.restart();
            display.setCurrent( gameCanvas );
        }
        else {            
            // When continuing, a race that already asked to exit cannot be resumed, so it is
            // restarted instead.
            if(gameCanvas.isExitRequested()) {
                gameCanvas.restart();
            }
            else {
                gameCanvas.resume();
            }
            display.setCurrent( gameCanvas );
        }
        firstStart = false;
    }

    private void showMenu() {
        // Repeated menu requests do nothing, so the race is not paused again and results are not
        // recorded twice.
        if(currentScreen==STATE_MENU) return;
        currentScreen = STATE_MENU;
        // A race that asked to exit and is no longer running is stopped for good. Any other race
        // is only paused, so "continue" stays offered while it still runs.
        if(gameCanvas.isExitRequested() && !gameCanvas.isRunning()) {         
            gameCanvas.stop();   
            RaceCanvas.setContinueEnabled( gameCanvas.isRunning() );
        }
        else {            
            if(!gameCanvas.isPaused()) {
                gameCanvas.pause();        
                RaceCanvas.setContinueEnabled( gameCanvas.isRunning() );
            }
            else {
                RaceCanvas.setContinueEnabled( gameCanvas.isRunning() );
            }
        }
        menuScreen.restart();
        menuScreen.resetTimer();
        // Stores every finished result in table 0, with time in milliseconds. The loop only ends
        // once clearReturn makes isReturning false.
        while(gameCanvas.isReturning()) {
            if( hallOfFame != null ) { 
                hallOfFame.insertScore( 0, gameCanvas.getName(), gameCanvas.getRaceTime() );
            }
            gameCanvas.clearReturn();
        } 
        try {
            // Any exception from saving is ignored so the menu is still shown.
            hallOfFame.save();
        }
        catch ( Exception e ) {}
        // When the race reports an overlay, the menu shows its intro instead of being set as the
        // current display.
        if(gameCanvas.isOverlay()) {            
            menuScreen.showIntro();
        }
        else {
            display.setCurrent( menuScreen );
        }
    }
    
    private void dispatchPendingAction() {
        // Cleared before dispatch so each request runs once. An action set while dispatching is
        // kept for the next pass.
        int action = pendingAction;
        pendingAction = -1;
        switch(action) {
            case STATE_MENU:
                showMenu();
                break;
            case STATE_GAME:
                showGame();
                break;
            default:
                break;
        }
    }
    
    /**
     * Destroyapp
     */
    public void destroyApp(boolean unconditional) {
        // run sees this flag at the end of its current pass, stops the current screen and ends the
        // loop.
        quitRequested = true;
        try {
            if(gameThread!=null) {                
                // Tells run not to call notifyDestroyed, since the platform is already destroying
                // the app. join then blocks until run returns. After pauseApp the thread reference
                // is null, so nothing is awaited.
                destroying = true;
                gameThread.join();
            }
        } catch(Exception e) {}
    }
    
    public String getString( int i ) {
        // i must lie within the table, 0 to 98 for the table set in initialize.
        return activeStrings[i];
    }
    
    public static String getExtraString( int i ) {
        // Extra string i is entry 24 + i, so extra string 0 is entry 24.
        return activeStrings[24 + i];
    }
    
    public static int getExtraStringCount() {
        // With the 99-entry table this gives 99 - 24 = 75 extra strings.
        return activeStrings.length - 24;
    }
    
    /**
     * Pauseapp
     */
    public void pauseApp() {
        paused = true;
        // Clearing the reference makes the running loop fail its thread check and exit. startApp
        // then starts a fresh thread.
        gameThread = null;
    }

    /**
     * Exitapp 
     */
    public void requestQuit() {
        quitRequested = true;
    }
    
     public void setNewGame( boolean b ) {
        // Chooses between restarting and continuing the race in showGame, which the next loop pass
        // reaches through the pending action.
        newGame = b;
        pendingAction = STATE_GAME;
    }

    public void run() {
        // Kept so the continue option is updated only when the race's running state actually
        // changes.
        boolean running = gameCanvas.isRunning();
        // A thread that startApp has replaced stops, so only one loop drives the screens.
        while ((!finished) && (!paused) && (gameThread == Thread.currentThread())) {
            boolean active = false;
            if (currentScreen == STATE_MENU) {
                menuScreen.gameLoop();
                active = menuScreen.isActive();
                // An active menu means a choice was made; a pending action set earlier, such as by
                // setNewGame, is kept instead of being replaced.
                if ((active) && (pendingAction == -1)) {
                    pendingAction = STATE_GAME;
                }
            } else if (currentScreen == STATE_GAME) {
                gameCanvas.gameLoop();
                active = gameCanvas.isExitRequested();
                if (active && pendingAction==-1) {                         
                    pendingAction = STATE_MENU;
                }
            }                
            // Any pending action is dispatched before the running-state check, so the continue
            // flag is not refreshed in a pass that switches screens.
            if (active||pendingAction!=-1) {
                dispatchPendingAction();
            } else if (running != gameCanvas.isRunning()) {
                running = gameCanvas.isRunning();
                RaceCanvas.setContinueEnabled(running);
            }
            
            // Only the screen currently in front is stopped; the loop then ends on this same pass.
            if (quitRequested) {
                if (currentScreen == STATE_MENU) {
                    menuScreen.stop();
                } else {
                    gameCanvas.stop();
                }
                finished = true;
            }
        }
        // Release and update run only on a real quit, not when the loop ended because of a pause
        // or a replaced thread.
        if (finished) {
            gameCanvas.release();
            menuScreen.update();
            if (!destroying) {
                notifyDestroyed();
            }
        }
        // Leaving the loop because of pauseApp pauses whichever screen was showing, so startApp
        // can later resume it.
        if (paused) {
            if (currentScreen == STATE_MENU) {
                menuScreen.pause();
            } else {
                gameCanvas.pause();
            }
        }
    }

    public void initialize() {
        try {
            activeStrings = stringTable;
            try {
                // Any Throwable here, not only an Exception, leaves the app running with no score
                // table.
                hallOfFame = new RankTable( "HallOfFame", "aaa", 300000, 4, 1, false );
            } catch ( Throwable e ) {
                hallOfFame = null;
            }
            display = Display.getDisplay(this);
            
            menuScreen = new MenuScreen();
            menuScreen.setMidlet(this);            
            menuScreen.setInfoText( rulesText );
            
            menuScreen.setScores( hallOfFame );
            
            menuScreen.init(null);
            menuScreen.setCommandListener(menuScreen);
            
            RaceConfig raceConfig = new RaceConfig();
            gameCanvas = new RaceScreen();            
            gameCanvas.setMidlet(this);

            gameCanvas.init(raceConfig);
            // Race commands go to the menu screen's listener, the same one the menu itself uses.
            gameCanvas.setCommandListener( menuScreen );
            MusicPlayer.init(this);
                    
            menuScreen.setFormatter( gameCanvas );
            
            // The continue option starts out matching whether the new race screen reports running.
            RaceCanvas.setContinueEnabled( gameCanvas.isRunning() );
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setup leaves initialized false, so neither this method's start block nor
            // startApp does anything.
            notifyDestroyed();
        }
        
        if(initialized) {
            // Same start sequence as startApp, run once here because startApp skips everything
            // until initialized is true.
            try {
            	destroying = false;
	            paused = false;
	            finished = false;
	
	            if(firstStart) {
	                menuScreen.restart();
	                Hooks.stopHook();
	                display.setCurrent( menuScreen );
	                pendingAction = -1;
	                currentScreen = STATE_MENU;
	            }
	            else {
	                if(currentScreen == STATE_MENU) {
	                    menuScreen.resume();
	                }
	                else {
	                    gameCanvas.resume();
	                }
	            }
	            // A thread is started only when none is recorded, so repeated calls do not run two
	            // loops.
	            if( gameThread == null ) {
	                gameThread = new Thread(this);
	                gameThread.start();
	            }
            } catch(Exception e) {
                e.printStackTrace();
                notifyDestroyed();
            }
        }
    }

    /**
     * Startapp
     */
    public void startApp() {
        // Before initialize has finished, startApp does nothing; initialize starts the thread
        // itself.
        if(initialized) {
            try {
            	destroying = false;
	            paused = false;
	            finished = false;
	
	            // On a first start the menu is restarted and shown, and any stale pending action
	            // is cleared. Later starts resume whichever screen was paused.
	            if(firstStart) {
	                menuScreen.restart();
	                Hooks.stopHook();
	                display.setCurrent( menuScreen );
	                pendingAction = -1;
	                currentScreen = STATE_MENU;
	            }
	            else {
	                if(currentScreen == STATE_MENU) {
	                    menuScreen.resume();
	                }
	                else {
	                    gameCanvas.resume();
	                }
	            }
	            // pauseApp cleared the reference, so resuming after a pause always gets a new
	            // thread while the old one has already left its loop.
	            if( gameThread == null ) {
	                gameThread = new Thread(this );
	                gameThread.start();
	            }
            } catch(Exception e) {
                e.printStackTrace();
                notifyDestroyed();
            }
        }
    }    
}
