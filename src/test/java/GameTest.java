import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet in MicroEmulator, headless, as the phone does: each test makes a fresh C for the
 * MIDlet, as its startApp() does, and drives it with C's own key and soft key handlers. State is
 * read by reflection and set only while the game is paused with #.
 */
public class GameTest {
    static final int NUM1=Canvas.KEY_NUM1,NUM2=Canvas.KEY_NUM2,NUM3=Canvas.KEY_NUM3,POUND=Canvas.KEY_POUND;
    static misfight_w midlet;
    C c;
    Thread thread;
    int up,down,left,right,fire;

    @BeforeClass
    public static void boot() {
        Headless.main(new String[] {"--device","misfight/device.xml","--appclassloader","system","misfight_w"});
        midlet=(misfight_w)MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void newGame() {
        Set<Thread> old=gameThreads();
        Object prev=Display.getDisplay(midlet).getCurrent();
        new C(midlet);
        waitFor(() -> Display.getDisplay(midlet).getCurrent()!=prev,"a new C");
        c=(C)Display.getDisplay(midlet).getCurrent();
        waitFor(() -> {
            Set<Thread> s=gameThreads();
            s.removeAll(old);
            thread=s.isEmpty()?null:s.iterator().next();
            return thread!=null;
        },"the game's thread");
        up=c.getKeyCode(Canvas.UP);down=c.getKeyCode(Canvas.DOWN);
        left=c.getKeyCode(Canvas.LEFT);right=c.getKeyCode(Canvas.RIGHT);fire=c.getKeyCode(Canvas.FIRE);
    }

    @After
    public void stopGame() {
        // The old game's thread runs on; paused, it only sleeps.
        if(i("mode")==1)c.keyPressed(POUND);
    }

    /*------------------------------------------------------------
        ジョブ
    --------------------------------------------------------------*/
    @Test
    public void titlePicksTheLevelAndStarts() {
        assertEquals(0,i("mode"));
        c.keyPressed(up);
        assertEquals(0,i("select"));
        for(int k=0;k<3;k++)c.keyPressed(down);
        assertEquals(2,i("select"));
        c.keyPressed(up);
        assertEquals(1,i("select"));
        c.keyPressed(fire);
        assertEquals(1,i("mode"));
        assertEquals(1,i("level"));
        assertEquals(1,i("stage"));
        assertEquals(1,i("event"));
        assertEquals("往人「いいか、友達というものは拳で語",txt(0));
        assertEquals(1930,i("timer"));
    }

    @Test
    public void dialogueMovesOnByKeyAndSkips() {
        c.keyPressed(fire);
        assertEquals("SKIP",softKey().getLabel());
        pause();
        set("eventWait",1000);
        press(NUM1);
        assertEquals(2,i("event"));
        assertEquals("観鈴「そうなんだ」",txt(0));
        // The next line moves on by time alone: a key leaves it.
        talk(3);
        set("eventWait",1000);
        press(NUM1);
        assertEquals(3,i("event"));
        assertTrue(i("eventWait")>990);
        skip();
        assertEquals(1,i("section"));
        assertEquals(1,i("enemyCount"));
        assertEquals(8,m("state")[3][3]);
        assertEquals("切換",softKey().getLabel());
    }

    @Test
    public void choicesSetFlagBitsThatLaterLinesRead() {
        play(0);
        bossChoice();
        press(down);
        assertEquals(1,i("select"));
        press(up);
        assertEquals(0,i("select"));
        press(down);
        press(NUM3);
        assertEquals(0,i("event"));
        assertEquals(6,i("section"));
        assertEquals(0,i("flag"));

        pause();
        bossChoice();
        press(NUM1);
        assertEquals(1,i("flag"));
        talk(0);
        assertEquals(6,i("section"));
        edge();
        waitFor(() -> i("stage")==2,"stage 2");
        talk(102);
        assertEquals("観鈴「くろーんだとか言ってたよ」",txt(0));
    }

    @Test
    public void fightingWalksStrikesAndHeals() {
        play(0);
        int[][] pos=m("pos"),st=m("state");
        int[] hp=v("hp");
        idle(30,90);
        press(right,up);
        assertTrue(pos[0][0]>30&&pos[0][2]>90);
        idle(30,90);
        press(left,down);
        assertTrue(pos[0][0]<30&&pos[0][2]<90);

        // 1 reaches 12 to 28 px ahead and 2 reaches 17 to 36.
        strike(NUM1,20,30,80);
        strike(NUM2,30,40,70);

        // The rush passes over an enemy in bailout, and that one still dives at the player.
        idle(30,90);
        put(1,8,40,0,90,17,46,100);
        bailout(1);
        put(2,8,40,0,90,17,46,100);
        press(NUM1,NUM2);
        assertEquals(7,st[0][0]);
        assertEquals("観鈴ちんアンドレ",txt(3));
        assertEquals(97,hp[2]);
        assertEquals(100,hp[1]);
        resume();
        waitFor(() -> st[1][0]==10&&m("mov")[1][4]<0,"the dive");
        pause();

        clear();
        idle(30,90);
        press(NUM2);
        press(NUM3);
        assertEquals(4,st[0][0]);

        // A beaten type 8 is a friend and, on Easy, 100 ticks more.
        idle(30,90);
        put(1,8,50,0,90,17,46,20);
        set("enemyCount",1);
        int time=i("timer")+i("playTime");
        press(NUM1);
        assertEquals(1,i("kills"));
        assertEquals(0,i("enemyCount"));
        assertEquals(time+100,i("timer")+i("playTime"));

        clear();
        idle(30,90);
        hp[0]=30;
        juice();
        assertEquals(80,hp[0]);
        juice();
        assertEquals(100,hp[0]);
    }

    @Test
    public void companionComesAttacksAndLeaves() {
        play(0);
        int[] sh=v("shadow");
        soft();
        resume();
        waitFor(() -> sh[2]==1,"the companion follows");
        pause();
        idle(30,90);
        put(1,8,100,0,90,17,46,100);
        stay(1);
        press(NUM3);
        assertEquals(4,sh[2]);
        assertEquals(0,m("pos")[0][1]);
        assertEquals("大自然のお仕置き",txt(3));
        resume();
        waitFor(() -> v("hp")[1]<100,"the companion's hit");
        pause();
        clear();
        resume();
        waitFor(() -> sh[2]==1,"the companion back");
        soft();
        waitFor(() -> sh[2]==0,"the companion gone");
    }

    @Test
    public void sectionsAndStagesFollowTheEdge() {
        play(0);
        idle(230,90);
        c.keyPressed(right);
        resume();
        waitFor(() -> i("section")==2,"section 2");
        pause();
        c.keyReleased(right);
        assertEquals(2,i("enemyCount"));
        assertEquals(8,m("state")[2][3]);
        assertTrue(m("pos")[0][0]<30);

        set("section",4);
        edge();
        waitFor(() -> i("section")==5,"the boss dialogue");
        pause();
        assertEquals(11,i("event"));
        assertEquals(14,m("state")[1][3]);
        skip();
        assertEquals(6,i("section"));

        int left=i("timer");
        edge();
        waitFor(() -> i("stage")==2,"stage 2");
        pause();
        assertEquals(left,i("score"));
        assertEquals(101,i("event"));
        assertEquals(2390,i("timer"));

        // Easy gets 300 ticks more than Normal in stage 3 too.
        skip();
        set("section",6);
        edge();
        waitFor(() -> i("stage")==3,"stage 3");
        pause();
        assertEquals(3310,i("timer"));
    }

    @Test
    public void enemiesAndBossesKeepTheirRules() {
        play(0);
        int[][] st=m("state");
        int[] hp=v("hp");
        idle(30,90);
        put(1,8,50,0,90,17,46,100);
        stay(1);
        resume();
        waitFor(() -> hp[0]<100,"a hit on the player");
        pause();
        assertEquals(90,hp[0]);
        idle(30,90);
        hp[0]=100;
        put(1,8,50,0,90,17,46,100);
        stay(1);
        press(NUM3);
        resume();
        waitFor(() -> st[1][2]==2,"an attack");
        pause();
        assertEquals(2,st[0][0]);
        assertEquals(100,hp[0]);

        // Stage 1's boss calls its projectile at 300 hp and not before.
        clear();
        idle(30,90);
        put(1,14,50,0,90,17,38,340);
        press(NUM1);
        assertEquals(0,st[3][3]);
        idle(30,90);
        put(1,14,50,0,90,17,38,320);
        press(NUM1);
        assertEquals(18,st[3][3]);
        assertEquals(100,v("ai")[3]);

        // Stage 2's boss drops its helper over the player when hit.
        clear();
        idle(30,90);
        put(1,19,50,0,90,17,38,700);
        press(NUM1);
        assertEquals(23,st[2][3]);
        assertEquals(30,m("pos")[2][0]);
        assertTrue(m("pos")[2][1]>150);

        // Stage 3's boss falls only near the ground.
        clear();
        idle(30,90);
        put(1,26,50,60,90,25,46,10);
        v("ai")[1]=2;
        set("enemyCount",3);
        press(NUM1);
        assertEquals(26,st[1][3]);
        assertEquals(1,hp[1]);
        int kills=i("kills");
        idle(30,90);
        put(1,26,50,0,90,25,46,10);
        v("ai")[1]=2;
        press(NUM1);
        assertEquals(0,st[1][3]);
        assertEquals(kills+1,i("kills"));
    }

    @Test
    public void defeatAndTimeOutSpendContinuesThenEndTheGame() {
        play(0);
        set("stage",2);
        set("kills",5);
        // An enemy's move name shows as the player falls.
        ((String[])get("txt"))[3]="往人パンチ";
        set("subLevel",2);
        set("subTimer",5);
        lose();
        waitFor(() -> i("credit")==1,"a continue");
        pause();
        assertEquals(100,v("hp")[0]);
        assertEquals(2,i("stage"));
        assertEquals(101,i("event"));
        assertEquals(5,i("kills"));
        // The stage's dialogue plays out, and the rush names itself at once.
        talk(0);
        clear();
        idle(30,90);
        press(NUM1,NUM2);
        assertEquals("観鈴ちんアンドレ",txt(3));

        set("credit",0);
        lose();
        waitFor(() -> i("mode")==0,"the title");
        assertEquals(2,i("credit"));

        c.keyPressed(fire);
        skip();
        set("timer",1);
        resume();
        waitFor(() -> i("credit")==1,"a continue");
        pause();
        assertEquals(1,i("event"));
        assertEquals(100,v("hp")[0]);

        skip();
        set("credit",0);
        set("kills",7);
        set("timer",1);
        resume();
        waitFor(() -> i("mode")==0,"the title");
        c.keyPressed(down);
        c.keyPressed(fire);
        assertEquals(1,i("mode"));
        assertEquals(1,i("level"));
        assertEquals(1,i("stage"));
        assertEquals(0,i("kills"));
        assertEquals(2,i("credit"));
    }

    @Test
    public void poundPausesAndResumes() throws Exception {
        play(0);
        resume();
        c.keyPressed(POUND);
        assertEquals(-1,i("mode"));
        settle();
        int timer=i("timer");
        int[][] pos=copy(m("pos"));
        // Watches for a second: nothing moves while paused.
        long end=System.currentTimeMillis()+1000;
        while(System.currentTimeMillis()<end) {
            assertEquals(timer,i("timer"));
            for(int n=0;n<pos.length;n++)assertArrayEquals(pos[n],m("pos")[n]);
            sleep();
        }
        c.keyPressed(POUND);
        assertEquals(1,i("mode"));
        waitFor(() -> i("timer")<timer,"the timer");
        // The phone pausing the MIDlet and resuming it goes on with the same game.
        Set<Thread> threads=gameThreads();
        MIDletAccess access=MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        int now=i("timer");
        waitFor(() -> i("timer")<now,"the timer");
        assertTrue(Display.getDisplay(midlet).getCurrent()==c);
        assertEquals(threads,gameThreads());
        assertEquals(1,i("stage"));
    }

    @Test
    public void endingShowsResultsRankAndTheExtraScene() {
        ending(2,120,2,6000);
        assertEquals("合計残り時間 : 2'03\"40",txt(0));
        assertEquals("友達　　　　 : 120人",txt(1));
        talk(312);
        assertEquals("称号 : ゲイルアモーメント",txt(0));
        talk(313);
        assertEquals(-1,i("mode"));
        talk(0);
        assertEquals(0,i("mode"));
        assertEquals(2,i("credit"));

        newGame();
        ending(2,120,1,6000);
        talk(312);
        assertEquals("称号 : 名も無き観鈴",txt(0));
        talk(313);
        assertEquals(0,i("mode"));

        newGame();
        ending(0,50,2,3000);
        talk(312);
        assertEquals("称号 : 横浜最速の観鈴",txt(0));
        talk(313);
        assertEquals(0,i("mode"));
    }

    @Test
    public void paintDrawsEveryScreenAndFigure() {
        Image img=Image.createImage(240,240);
        Graphics g=img.getGraphics();
        c.paint(g);
        play(0);
        int[][] st=m("state");
        int[] sh=v("shadow");
        ((String[])get("txt"))[3]="banner";
        set("subTimer",5);
        for(int s=1;s<=4;s++)for(int n=0;n<=7;n++)for(int f=0;f<7;f++) {
            set("stage",s);
            set("section",n);
            set("event",f%2==0?0:1000);
            st[0][2]=f;
            st[1][3]=8;st[1][2]=new int[] {0,1,2,5}[f%4];
            st[2][3]=14;st[2][2]=f%4;
            st[3][3]=19;st[3][2]=f%4;
            st[4][3]=new int[] {18,23,24,25,26}[f%5];st[4][2]=0;
            sh[2]=f%3;sh[3]=f;
            c.paint(g);
        }
        set("event",0);
        v("hp")[0]=50;
        c.paint(g);
        int[] px=new int[2];
        img.getRGB(px,0,2,83,190,2,1);
        assertEquals(0xff3232ff,px[0]);
        assertEquals(0xff000000,px[1]);
    }

    /*------------------------------------------------------------
        手順
    --------------------------------------------------------------*/
    /** Starts a game at the level, skips the stage dialogue and pauses in the fight with no enemy. */
    void play(int level) {
        for(int k=0;k<2;k++)c.keyPressed(up);
        for(int k=0;k<level;k++)c.keyPressed(down);
        c.keyPressed(fire);
        skip();
        clear();
    }

    /** From a pause in stage 1: passes section 4 and opens the boss's choice. */
    void bossChoice() {
        set("section",4);
        edge();
        waitFor(() -> i("event")==11,"the boss dialogue");
        press(NUM1);
        assertEquals(1000,i("event"));
        assertEquals(0,i("select"));
    }

    /** From a pause: clears stage 3 with this record and plays the ending up to the results. */
    void ending(int level,int kills,int credit,int playTime) {
        play(level);
        set("stage",3);set("section",6);
        set("kills",kills);set("credit",credit);set("playTime",playTime);
        set("score",0);set("timer",1234);
        edge();
        waitFor(() -> i("stage")==4,"stage 4");
        talk(311);
    }

    /** From a pause: strikes at an enemy near the player (slot 2) past one out of reach (slot 1). */
    void strike(int code,int near,int far,int hpLeft) {
        idle(30,90);
        put(1,8,30+far,0,90,17,46,100);
        put(2,8,30+near,0,90,17,46,100);
        press(code);
        assertEquals(100,v("hp")[1]);
        assertEquals(hpLeft,v("hp")[2]);
    }

    /** From a pause: a type 8 about to hit a player on 10 hp. */
    void lose() {
        clear();
        idle(30,90);
        v("hp")[0]=10;
        put(1,8,50,0,90,17,46,100);
        stay(1);
        resume();
    }

    /** From a pause: one juice under the player, taken on the next tick. */
    void juice() {
        put(1,25,30,0,90,7,11,1000);
        resume();
        waitFor(() -> m("state")[1][3]==0,"the juice taken");
        pause();
    }

    /** Plays the dialogue on until event, or the title: a key for each line that waits for one,
     *  and the wait of a timed line cut short while paused. Ends paused. */
    void talk(int event) {
        long end=System.currentTimeMillis()+20000;
        while(i("event")!=event&&i("mode")!=0) {
            if(System.currentTimeMillis()>end)fail("the dialogue stays at "+i("event"));
            pause();
            if((Boolean)get("waitKey"))press(NUM1);
            else {
                int now=i("event");
                set("eventWait",1);
                resume();
                waitFor(() -> i("event")!=now||i("mode")==0,"the next line");
            }
        }
        pause();
    }

    /** Presses the keys while paused, lets the game run the tick that takes them, pauses again and
     *  releases them. */
    void press(int... codes) {
        pause();
        for(int k:codes)c.keyPressed(k);
        resume();
        for(int k:codes)waitFor(() -> v("key")[slot(k)]!=3,"key "+k+" taken");
        pause();
        for(int k:codes)c.keyReleased(k);
    }

    int slot(int code) {
        if(code==NUM1)return 4;
        if(code==NUM2)return 5;
        if(code==NUM3)return 6;
        int a=c.getGameAction(code);
        return a==Canvas.LEFT?0:a==Canvas.UP?1:a==Canvas.DOWN?2:3;
    }

    /** Skips the dialogue with the soft key and pauses in the fight it leads to. */
    void skip() {
        soft();
        resume();
        waitFor(() -> i("event")==0,"the fight");
        pause();
    }

    void soft() {
        c.commandAction(softKey(),c);
    }

    Command softKey() {
        return (Command)get("softKey");
    }

    void pause() {
        if(i("mode")==1)c.keyPressed(POUND);
        settle();
    }

    void resume() {
        if(i("mode")==-1)c.keyPressed(POUND);
    }

    /** Waits until the game's thread sleeps, so a tick under way has ended. */
    void settle() {
        waitFor(() -> {
            StackTraceElement[] s=thread.getStackTrace();
            int k=0;
            while(k<s.length&&s[k].getClassName().equals("java.lang.Thread"))k++;
            return k>0&&s[0].getMethodName().startsWith("sleep")&&k<s.length&&s[k].getClassName().equals("C");
        },"the game's thread to sleep");
    }

    /** From a pause: no enemy left and the player past the right edge; the game runs on. */
    void edge() {
        set("enemyCount",0);
        idle(250,90);
        resume();
    }

    /*------------------------------------------------------------
        状態
    --------------------------------------------------------------*/
    void idle(int x,int z) {
        int[][] pos=m("pos"),st=m("state");
        pos[0][0]=x;pos[0][1]=0;pos[0][2]=z;
        Arrays.fill(m("mov")[0],0);
        st[0][0]=st[0][1]=st[0][2]=0;
        set("hitCool",0);
    }

    void put(int n,int type,int x,int y,int z,int w,int h,int life) {
        int[][] pos=m("pos"),box=m("box");
        pos[n][0]=x;pos[n][1]=y;pos[n][2]=z;
        box[n][0]=w;box[n][1]=h;box[n][2]=5;
        Arrays.fill(m("mov")[n],0);
        Arrays.fill(m("state")[n],0);
        m("state")[n][3]=type;
        v("hp")[n]=life;
        v("ai")[n]=v("aiCount")[n]=0;
    }

    /** Keeps an enemy where it stands: it only lines up in depth. */
    void stay(int n) {
        v("ai")[n]=6;
        v("aiCount")[n]=100;
    }

    /** The launch that C gives a type 8's bailout. */
    void bailout(int n) {
        int[] mov=m("mov")[n];
        m("state")[n][0]=10;m("state")[n][1]=3;
        mov[4]=33;mov[1]=-2;mov[6]=0x0FFFFFFF;
    }

    void clear() {
        for(int n=1;n<6;n++)m("state")[n][3]=0;
        set("enemyCount",0);
    }

    Object get(String name) {
        try {
            Field f=C.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(c);
        } catch(ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name,Object value) {
        try {
            Field f=C.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(c,value);
        } catch(ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        return (Integer)get(name);
    }

    int[] v(String name) {
        return (int[])get(name);
    }

    int[][] m(String name) {
        return (int[][])get(name);
    }

    String txt(int n) {
        return ((String[])get("txt"))[n];
    }

    static int[][] copy(int[][] a) {
        int[][] b=new int[a.length][];
        for(int n=0;n<a.length;n++)b[n]=a[n].clone();
        return b;
    }

    static Set<Thread> gameThreads() {
        Set<Thread> s=new HashSet<>();
        Thread.getAllStackTraces().forEach((t,st) -> {
            for(StackTraceElement e:st)if(e.getClassName().equals("C")&&e.getMethodName().equals("run"))s.add(t);
        });
        return s;
    }

    static void waitFor(BooleanSupplier ok,String what) {
        long end=System.currentTimeMillis()+20000;
        while(!ok.getAsBoolean()) {
            if(System.currentTimeMillis()>end)fail("timed out waiting for "+what);
            sleep();
        }
    }

    static void sleep() {
        try {
            Thread.sleep(2);
        } catch(InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
