/*
 * Runs a side-scrolling brawler on a single Canvas. run() ticks about every 100 ms: it reads the
 * key states that keyPressed and keyReleased write, then either advances a scripted scene through
 * eventTimer or runs one step of the fight, and it asks for paint() at the top of every loop.
 * Every sprite lives in the same row of several parallel arrays (pos, mov, box, state, hp, ai,
 * aiCount), with row 0 the player and rows 1 to 5 the enemy slots. setEnemy fills or clears rows,
 * nextSection lays out each wave, and opening starts each stage's script. The field event selects
 * between play (EVT_ON) and a script step, and mode selects title, play or pause, while stage,
 * section, level, credit and score carry progress between waves.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One object is at once the screen, the body of the game-loop thread and the soft-key listener, so
 * all three entry points read and write the fields below directly, without locking.
 */
class C extends Canvas implements Runnable, CommandListener {

    /**
     * Column indexes into pos[n]: X is the horizontal position, Y the height above the floor and Z
     * the depth. paint puts a sprite's top at 240 - Z - H - Y, so a larger Z or a larger Y both
     * move it up the screen.
     */
    private final int PS_X=0;
    private final int PS_Y=1;
    private final int PS_Z=2;

    /**
     * Columns of mov[n]: three accelerations, three velocities and a countdown. Each move step
     * first adds the acceleration to the velocity and then the velocity to the position. When the
     * countdown is already 0 or below at a step, all six motion values and state columns 0 to 2
     * are cleared.
     */
    private final int MS_AX=0;
    private final int MS_AY=1;
    private final int MS_AZ=2;
    private final int MS_VX=3;
    private final int MS_VY=4;
    private final int MS_VZ=5;
    private final int MS_TIMER=6;

    /**
     * Columns of box[n]: hit-box width, height and depth. Overlap tests compare X spans using
     * width and Z spans using depth, and only the falling, diving and helper tests also compare
     * heights.
     */
    private final int HA_W=0;
    private final int HA_H=1;
    private final int HA_D=2;

    /**
     * Base indexes into images[]. A sprite's type in state[n][ST_IMOFS] doubles as its base image,
     * and paint adds the frame offset in state[n][ST_IMG], so type 14 showing frame 3 draws
     * images[17]. IM_SORA is the first of the two frames the helper sprite alternates between.
     */
    private final int IM_SHADOW=0;
    private final int IM_MISUZU=1;
    private final int IM_YUK=8;
    private final int IM_SORA=11;
    private final int IM_KANO=14;
    private final int IM_POTETO=18;
    private final int IM_MINAGI=19;
    private final int IM_MICHIRU=23;
    private final int IM_SHABON=24;
    private final int IM_DORORI=25;
    private final int IM_KANNA=26;

    /**
     * Columns of state[n]: 0 is the current action, 1 a busy level that gates new actions, 2 the
     * frame offset and 3 the sprite type, where 0 marks an empty slot. Movement starts only at
     * busy 0, a new player attack needs busy below 2, and 3 is used for knockback and long
     * scripted moves.
     */
    private final int ST_STATE=0;
    private final int ST_INT=1;
    private final int ST_IMG=2;
    private final int ST_IMOFS=3;

    /**
     * Action codes held in state[n][ST_STATE]; the code writes them as literal numbers. 3 marks a
     * hit waiting for the target's own branch to handle, 2 and 4 are the player's airborne actions
     * that most enemy hits skip, and 10 is a bail-out that player strikes pass over.
     */
    private final int STS_KICK=1;
    private final int STS_JUMP=2;
    private final int STS_DMG=3;
    private final int STS_TK_JUMP=4;
    private final int STS_TK_KICK=5;
    private final int STS_HIT=6;
    private final int STS_ANDLE=7;
    private final int STS_SHABON=8;
    private final int STS_YUK_SP1=9;
    private final int STS_YUK_SP2=10;

    /**
     * Number of enemy slots. Every per-sprite array has ENEMY_COUNT+1 rows because row 0 belongs
     * to the player.
     */
    private final int ENEMY_COUNT=5;

    /**
     * Indexes into key[], one per control: four directions plus three action buttons, which
     * keyPressed maps from number keys.
     */
    private final int KEY_LEFT=0;
    private final int KEY_UP=1;
    private final int KEY_DOWN=2;
    private final int KEY_RIGHT=3;
    private final int KEY_A=4;
    private final int KEY_B=5;
    private final int KEY_C=6;

    /**
     * Per-key states. keyPressed sets PUSH, and the tick that sees it turns PUSH into DOWN and
     * RELEASE into UP, so a PUSH is acted on for one tick only and a test ">= KS_DOWN" means held
     * or just pressed.
     */
    private final int KS_UP=0;
    private final int KS_RELEASE=1;
    private final int KS_DOWN=2;
    private final int KS_PUSH=3;

    /**
     * Frame offsets for state[n][ST_IMG]. The code writes the same values as literals; for example
     * the player's walk frame 6 over base type 1 draws images[7].
     */
    private final int IMG_JUMP=1;
    private final int IMG_HIT=2;
    private final int IMG_KICK1=3;
    private final int IMG_KICK2=4;
    private final int IMG_DMG=5;
    private final int IMG_WALK=6;

    /**
     * The same offsets for the type-8 sprite, whose walk, strike and knockback frames are 1, 2 and
     * 5 above its base image 8.
     */
    private final int IMG_YUK_WALK=1;
    private final int IMG_YUK_HIT=2;
    private final int IMG_YUK_DMG=5;

    private final int IMG_KANO_WALK=1;
    private final int IMG_KANO_HIT=2;
    private final int IMG_KANO_DMG=3;

    private final int IMG_MINAGI_WALK=1;
    private final int IMG_MINAGI_HIT=2;
    private final int IMG_MINAGI_DMG=3;

    /**
     * Columns of shadow[], the helper sprite: its X, its bobbing height, its SRS state, and an
     * 8-step countdown that drives both the bob and the two-frame animation.
     */
    private final int SR_X=0;
    private final int SR_Y=1;
    private final int SR_STATE=2;
    private final int SR_TIMER=3;

    /**
     * Helper states. The soft key turns HIDE or GOING into COMING, which slides in and becomes
     * READY beside the player. C while READY starts ATTACK, which flies out and returns as
     * ATTACK_BACK. GOING and GOING2 slide off to the left until the helper becomes HIDE.
     */
    private final int SRS_HIDE=0;
    private final int SRS_READY=1;
    private final int SRS_COMING=2;
    private final int SRS_GOING=3;
    private final int SRS_ATTACK=4;
    private final int SRS_ATTACK_BACK=5;
    private final int SRS_GOING2=6;

    /**
     * EVT_ON in event means normal play, and any other value is a script step. EVT_OFF in
     * eventWait halts the countdown, so no step fires until a script sets a new wait.
     */
    private final int EVT_OFF=-1;
    private final int EVT_ON=0;

    /**
     * Values that scripts put into ai[n] for type-8 sprites. The script-mode loop in run turns
     * them into a steady walk left, a strike pose or a knock-away flight.
     */
    private final int EAI_GOLEFT=1;
    private final int EAI_HIT=2;
    private final int EAI_STAR=3;
    private final int EAI_STAR2=4;

    /**
     * mode is 0 for the title screen, 1 for play and -1 for pause. select is the menu row on the
     * title, and the highlighted row during a two-way choice.
     */
    private int mode,select;
    /**
     * Per-slot sprite arrays indexed [slot][column], with the columns named by the PS_, MS_, HA_
     * and ST_ constants above; hp is indexed by slot alone.
     */
    private int pos[][],mov[][],box[][],state[][],hp[];
    private int key[],sort[],ai[],aiCount[],aiPhase;
    /**
     * hitCool counts the ticks of player invulnerability after a hit. itemCount counts down kills
     * toward the next item drop. enemyCount is the number of enemies that must fall before the
     * player may walk on; helpers, runners and items are not counted in it.
     */
    private int shadow[],hitCool,kills,itemCount,enemyCount,stage,section,level,event,eventWait;
    private String[] txt;
    private boolean waitKey;
    private int[] jumpEvents;
    /**
     * subTimer and subLevel show the banner in txt[3] for a few ticks, and a banner is only
     * replaced by one of equal or higher level. timer is the stage time left in ticks, playTime
     * the total ticks played, flag holds the choice bits, score the banked time and credit the
     * tries left.
     */
    private int subTimer,subLevel,timer,playTime,flag,score,credit;
    private Image images[];
    /**
     * Every roll masks off the sign bit before taking %, so a roll with % n always lies in 0 to
     * n-1.
     */
    private Random random=new Random(System.currentTimeMillis());
    /**
     * The only soft-key command. It is removed and rebuilt whenever its label changes, and
     * commandAction compares against it so any other command is ignored.
     */
    private Command softKey;

    /*------------------------------------------------------------
        基本コンストラクタ
    --------------------------------------------------------------*/
    C(MIDlet c) {
        /* メンバ変数を初期化 */
        mode=0;
        select=0;
        // Each per-sprite array gets one row for the player and one per enemy slot. sort is twice
        // that size because paint uses its upper half as scratch depths and its lower half as the
        // draw order.
        pos=new int[ENEMY_COUNT+1][3];
        mov=new int[ENEMY_COUNT+1][7];
        box=new int[ENEMY_COUNT+1][3];
        state=new int[ENEMY_COUNT+1][4];
        hp=new int[ENEMY_COUNT+1];
        key=new int[7];
        sort=new int[(ENEMY_COUNT+1)*2];
        ai=new int[ENEMY_COUNT+1];
        aiCount=new int[ENEMY_COUNT+1];
        aiPhase=0;
        shadow=new int[4];
        hitCool=0;
        kills=0;
        // itemCount falls by one on each type-8 kill and is set back to 10 after each drop; see
        // the drop roll in run.
        itemCount=10;
        enemyCount=0;
        stage=0;
        section=0;
        level=0;
        event=0;
        // EVT_OFF here leaves the event countdown idle until a stage opening sets one.
        eventWait=EVT_OFF;
        txt=new String[4];
        waitKey=false;
        jumpEvents=new int[2];
        subTimer=0;
        subLevel=0;
        timer=0;
        playTime=0;
        flag=0;
        score=0;
        // A credit of 2 marks a fresh run: init resets stage, score and kills only when credit is
        // 2. Each lost life or timeout spends one credit, and at 0 the next loss returns to the
        // title, so a run allows three tries.
        credit=2;

        /* Canvasの表示 */
        Display.getDisplay(c).setCurrent(this);
        /* スレッドスタート */
        new Thread(this).start();
        /* ソフトキーを使う為にコマンドリスナーに登録 */
        setCommandListener(this);

        /* イメージの読み込み */
        images=new Image[27];
        // The loop runs while the thread started above is already going. That is harmless because
        // mode is 0, so run only sleeps and paint draws just the title, which uses no images. The
        // try wraps the whole loop, so a failed load ends loading at that index and the later
        // entries stay null.
        try{
            for(int i=0;i<27;i++){
                // Files are named by index, from "/0.png" to "/26.png", matching the base indexes
                // above plus the frame offsets added to them.
                images[i]=Image.createImage("/"+i+".png");
                System.gc();
            }
        }catch(Exception e) { }

        /* コマンドライン削除 */
        if(softKey!=null)removeCommand(softKey);
    }
    
    /*------------
        終了処理
    --------------*/
    public void pauseApp()    { }
    public void destroyApp(boolean u)    { }

    /*--------------
        ゲーム開始
    ----------------*/
    private void init()
    {
        int i;

        // キー入力とか無効化
        for(i=0;i<7;i++) {
            // Clearing every key stops a press still held from the menu, or from the moment of a
            // lost life, from acting in the first tick of the new attempt.
            key[i]=KS_UP;
        }

        section=0;
        subLevel=0;subTimer=0;
        // credit is 2 only on a fresh start from the title. A retry after a lost life skips this
        // block, keeping stage, score, kills and playTime, and restarts the current stage from its
        // opening. level takes the menu row, 0 to 2.
        if(credit==2) {
            level=select;
            kills=0;
            mode=1;
            stage=1;
            score=0;
            playTime=0;
            flag=0;
        }

        // 影を消す
        shadow[SR_X]=-20;shadow[SR_Y]=60;shadow[SR_STATE]=SRS_HIDE;shadow[SR_TIMER]=8;
        
        // 切替を取り消す
        if(softKey!=null)removeCommand(softKey);
        // The toggle command added here is replaced by SKIP in opening() right below, because
        // every stage begins with a script.
        softKey=new Command("切換",Command.SCREEN,0);
        addCommand(softKey);
        opening();
    }

    /*--------------------------
        一人の敵をセットアップ
    ----------------------------*/
    private void setEnemy(int n,int type,int x,int y,int z,int w,int h,int d,int life)
    {
        int i,j;

        // Slot 0 is a request to clear enemy slots 1 to 5, not the player, and the other arguments
        // are ignored.
        if(n==0)
        {
            for(i=1 ; i<ENEMY_COUNT+1 ; i++)
            {
                for(j=0 ; j<3 ; j++)
                {
                    pos[i][j]=0;
                    box[i][j]=0;
                }
                for(j=0 ; j<7 ; j++)
                {
                    mov[i][j]=0;
                }
                for(j=0 ; j<4 ; j++)
                {
                    state[i][j]=0;
                }
                hp[i]=0;
                aiCount[i]=ai[i]=0;
            }
            return;
        }
        // An occupied slot (type not 0) is left untouched. To respawn into it, a caller must first
        // empty it or let it die, and a second spawn into a live slot does nothing.
        if(state[n][3]!=0)return;

        // 全速度倍率リセット
        for(j=0 ; j<7 ; j++) mov[n][j]=0;

        // 座標
        pos[n][PS_X]=x;
        pos[n][PS_Z]=z;
        pos[n][PS_Y]=y;
        // アタリ判定
        box[n][HA_W]=w;
        box[n][HA_H]=h;
        box[n][HA_D]=d;
        // 体力
        hp[n]=life;
        // タイプ
        state[n][3]=type;
        
        // 状態とか
        state[n][2]=0;
        // ai and aiCount start at 0, which for each enemy type means either "roll a fresh plan" or
        // "run the start-up phase" on the first tick.
        aiCount[n]=ai[n]=0;

        // 難易度によって体力を増やす
        if(level==1)hp[n]=(hp[n]*11)/10;
        // The level 1 line above scales hp by 1.1 and this line scales by 1.2 at level 2. Both
        // round down, so 100 becomes 110 or 120, 500 becomes 550 or 600, and the 1-hp clones
        // summoned by the type-26 boss stay at 1.
        if(level==2)hp[n]=(hp[n]*12)/10;
    }

    /*--------------
        ステージ導入
    ----------------*/
    private void opening()
    {
        // 切替を取り消す
        if(softKey!=null)removeCommand(softKey);
        // Every stage starts with a script, so the soft key becomes SKIP, which commandAction
        // turns into event 999.
        softKey=new Command("SKIP",Command.SCREEN,0);
        addCommand(softKey);

        // 敵全消し
        setEnemy(0,0,0,0,0,0,0,0,0);

        // セットアップ
        pos[0][PS_X]=30;pos[0][PS_Z]=90;pos[0][PS_Y]=0;
        // The player restarts at X 30, depth 90, on the ground, with a 20 by 41 by 5 box. hp is
        // refilled to 100, the width of the full HP bar.
        box[0][HA_W]=20;box[0][HA_H]=41;box[0][HA_D]=5;
        // Type 1 makes the player draw from image base 1, and clearing the motion and state
        // columns drops any action still running from the last section.
        hp[0]=100;state[0][3]=1;
        mov[0][0]=mov[0][1]=mov[0][2]=mov[0][3]=mov[0][4]=mov[0][5]=mov[0][6]=0;
        state[0][0]=state[0][1]=state[0][2]=0;

        // チュートリアル観鈴のセットアップ
        setEnemy(1,8,75,0,90, 17,46,5, 100);
        // チュートリアル
        if(stage==1){
            // Stage 1's script starts at event 1 after 30 ticks. waitKey lets any key push cut
            // that wait short.
            txt[0]="往人「いいか、友達というものは拳で語";
            txt[1]="　　　り合うんだ」";
            txt[2]="";
            waitKey=true;
            event=1;eventWait=30;
            // Stage time is counted in 100 ms ticks, and each harder level removes 300 ticks. 2230
            // ticks show as 3'43"00 on the clock.
            timer=2230; if(level==1)timer=1930; if(level==2)timer=1630;
            // Apart from init, only a stage-1 opening clears flag and playTime, so a retry of
            // stage 1 also forgets the earlier choices.
            flag=0;
            playTime=0;
        }
        // 空攻撃
        if(stage==2){
            // Later stages send the helper off screen and hide it here; for stage 1, init has
            // already done this.
            shadow[SR_X]=-20;shadow[SR_STATE]=SRS_HIDE;
            txt[0]="往人「ひどい目にあった。」";
            txt[1]=txt[2]="";
            waitKey=true;
            event=101;eventWait=30;
            timer=2390; if(level==1)timer=2090; if(level==2)timer=1790;
        }
        // キナゲトウ
        if(stage==3){
            shadow[SR_X]=-20;shadow[SR_STATE]=SRS_HIDE;
            txt[0]="往人「もうこのパターンは読めた。俺";
            txt[1]="　　　は逃げるからな。」";
            txt[2]="";
            waitKey=true;
            event=201;eventWait=30;
            timer=3310; if(level==1)timer=3010; if(level==2)timer=2710;
        }
        // クローン
        if(stage==4){
            shadow[SR_X]=-20;shadow[SR_STATE]=SRS_HIDE;
            txt[0]="観鈴「クローン往人さんは全滅したみ";
            txt[1]="　　　たい。もう、クローンが作られ";
            txt[2]="　　　ることはないね。」";
            waitKey=true;
            event=301;eventWait=30;
            // Stage 4 is given a time so large that it does not run out within play; the same
            // value is used elsewhere as a movement countdown with no timeout.
            timer=0x0FFFFFFF;
        }
    }

    /*------------------------
        イベント用タイマー
    --------------------------*/
    private void eventTimer()
    {
        // チュートリアル　１－１　後半
        if(event==8){
            // Within each script, the steps are tested from the last value down to the first, so a
            // step that sets event to its successor is not run again in the same call, and each
            // call advances one step. This last step of the stage-1 scene hands over to play.
            event=EVT_ON;
            // section is set directly, without nextSection, so the enemies placed at event 2 stay
            // where the script walked them. The SKIP path reaches section 1 through nextSection
            // instead, which spawns them fresh.
            section=1;
            // 切替を取り消す
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("切換",Command.SCREEN,0);
            addCommand(softKey);
        }
        // チュートリアル　１－１　中盤
        if(event==7){
            txt[0]="観鈴「私も拳で語り合おーっと」";
            txt[1]="";
            waitKey=true;
            event++;eventWait=30;
        }
        // チュートリアル　１－１　中盤
        if(event==6){
            // Empties slot 1, removing the sprite that was knocked away, and clears slot 3's pose
            // request.
            ai[1]=ai[3]=state[1][3]=0;
            txt[0]="観鈴「すごい…ほんとに拳で語り合っ";
            txt[1]="　　　た！」";
            waitKey=true;
            event++;eventWait=30;
        }
        // チュートリアル　１－１　中盤
        if(event==5){
            txt[0]="往人「たぶち」";
            ai[2]=ai[4]=0;
            // Slot 3 shows its strike pose while slot 1 flies left at 8 px per step. eventWait 12
            // gives the flight time to be seen before the next line.
            ai[3]=EAI_HIT;ai[1]=EAI_STAR;
            event++;eventWait=12;
        }
        // チュートリアル　１－１　中盤
        if(event==4){
            txt[0]="観鈴「どうしてそんなこと言うかなぁ…」";
            event++;eventWait=24;
        }
        // チュートリアル　１－１　中盤
        if(event==3){
            txt[0]="往人「暑さで壊れたのか？」";
            event++;eventWait=24;
        }
        // チュートリアル　１－１　中盤
        if(event==2){
            // Slot 3 always walks in. From level 1, slots 2 and 4 join it above and below, and
            // enemyCount matches, so play only moves on once all of them have fallen.
            enemyCount=1;
            setEnemy(3,8,240,0,90 ,17,46,5, 100);
            txt[0]="観鈴「あ…往人さんだ」";
            if(level>=1) {
                enemyCount=3;
                setEnemy(2,8,250,0,75 ,17,46,5, 100);
                setEnemy(4,8,250,0,105 ,17,46,5, 100);
                txt[0]="観鈴「あ…往人さんがいっぱい」";
            }
            // EAI_GOLEFT re-arms a short walk each time the sprite is idle, so these sprites keep
            // walking left at 2 px per step until their ai changes.
            ai[3]=ai[2]=ai[4]=EAI_GOLEFT;
            event++;eventWait=24;
        }
        // チュートリアル　１－１　中盤
        if(event==1){
            txt[0]="観鈴「そうなんだ」";
            txt[1]="";
            waitKey=true;
            event++;eventWait=30;
        }
            /* サブキャラ佳乃タイム！ */
        if(event==14){
            event=EVT_ON;
            // As with event 8, section 6 is set directly, so the boss and its runner placed at
            // event 10 stay. The next clear then calls nextSection, which reaches section 7 and
            // moves to the next stage.
            section=6;
            // 切替を取り消す
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("切換",Command.SCREEN,0);
            addCommand(softKey);
        }
        if(event==13){
            txt[0]="佳乃「な…なんでもない。まあいいや";
            txt[1]="　　　ポテト、いくよ」";
            event++;eventWait=30;waitKey=true;
        }
        if(event==12){
            txt[0]="観鈴「くろーんってなに？」";
            txt[1]="";
            event++;eventWait=30;waitKey=true;
            // Bit 1 records that the first choice took its first option. Stage 2's opening line
            // and the stage-3 script both read it.
            flag|=1;
        }
        if(event==11){
            txt[0]="クローンのことを問い詰める";
            txt[1]="言葉など不要！拳で語るのみ！";
            // Opens a two-way choice. event 1000 shows the highlight box, select (set to 0 here)
            // picks a line, and run() jumps to jumpEvents[select] on A, B or C.
            // eventWait 1 makes the empty event 1000 branch run once and then stop.
            select=0;jumpEvents[0]=12;jumpEvents[1]=14;
            event=1000;
            eventWait=1;
        }
        if(event==10){
            // Entered from nextSection at section 5. It resets the player and places the type-14
            // boss in slot 1 and a type-18 runner in slot 2, with enemyCount 1 because only the
            // boss has to fall.
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("SKIP",Command.SCREEN,0);
            addCommand(softKey);
            setEnemy(0,0,0,0,0,0,0,0,0);
            txt[3]="";
            pos[0][PS_X]=30;pos[0][PS_Z]=90;pos[0][PS_Y]=0;
            mov[0][0]=mov[0][1]=mov[0][2]=mov[0][3]=mov[0][4]=mov[0][5]=mov[0][6]=0;
            state[0][0]=state[0][1]=state[0][2]=0;
            enemyCount=1;
            setEnemy(1,14,150,0,90 ,17,38,5, 500);
            setEnemy(2,18,130,0,90 ,11,14, 5,500);
            txt[0]="佳乃「霧島研究所のクローン技術は私が";
            txt[1]="　　　守る！」";
            txt[2]="";
            waitKey=true;
            event++;eventWait=30;
        }
        if(event==26){
            event=EVT_ON;
            section=6;
            // 切替を取り消す
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("切換",Command.SCREEN,0);
            addCommand(softKey);
        }
        if(event==25){
            txt[0]="美凪「でもこれは私のものです。」";
            txt[1]="";
            event++;eventWait=30;waitKey=true;
            // Bit 2 records the first option of the second choice. Together with bit 1, flag
            // becomes 3, which the stage-3 script tests.
            flag|=2;
        }
        if(event==24){
            txt[0]="もちろん使う";
            txt[1]="そのような女子の遊びを誰がするか！";
            // Option 0 goes to event 25, which sets bit 2. Option 1 jumps straight to 26, the
            // hand-over to play.
            select=0;jumpEvents[0]=25;jumpEvents[1]=26;
            event=1000;
            eventWait=1;
        }
        if(event==23){
            txt[0]="美凪「…NASAの石鹸水は…究極の配合";
            txt[1]="です。使ってみます？」";
            txt[2]="";
            event++;eventWait=30;waitKey=true;
        }
        if(event==22){
            txt[0]="美凪「実は私、ついさっきNASAで開発";
            txt[1]="　　　された軍用シャボン玉を手に入";
            txt[2]="　　　れました。」";
            event++;eventWait=30;waitKey=true;
        }
        if(event==21){
            txt[0]="美凪「こんにちは。神尾さんちの観鈴";
            txt[1]="　　　さん。」";
            event++;eventWait=30;waitKey=true;
        }
        if(event==20){
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("SKIP",Command.SCREEN,0);
            addCommand(softKey);
            setEnemy(0,0,0,0,0,0,0,0,0);
            txt[3]="";
            pos[0][PS_X]=30;pos[0][PS_Z]=90;pos[0][PS_Y]=0;
            mov[0][0]=mov[0][1]=mov[0][2]=mov[0][3]=mov[0][4]=mov[0][5]=mov[0][6]=0;
            state[0][0]=state[0][1]=state[0][2]=0;
            enemyCount=1;
            setEnemy(1,19,150,0,90 ,17,38,5, 700);
            // aiPhase belongs to whichever boss is current. Resetting it makes the type-19 boss
            // start in phase 0.
            aiPhase=0;
            txt[0]="観鈴「こんにちは。クラスメイトの遠野";
            txt[1]="　　　さん。」";
            txt[2]="";
            waitKey=true;
            event++;eventWait=30;
        }
        /* サブキャラ神奈タイム！ */
        if(event==37){
            event=EVT_ON;
            section=6;
            // 切替を取り消す
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("切換",Command.SCREEN,0);
            addCommand(softKey);
        }
        if(event==36){
            txt[0]="神奈「歳も言ってないわ！」";
            txt[1]=txt[2]="";
            event++;eventWait=30;waitKey=true;
        }
        if(event==35){
            txt[0]="観鈴「貴方お名前は？お歳の前に言う";
            txt[1]="　　　ものでしょ？」";
            txt[2]="";
            event++;eventWait=30;waitKey=true;
        }
        if(event==34){
            txt[0]="神奈「誰が大食らいか！」";
            txt[1]=txt[2]="";
            // Jumps to the end of the script, past 35 and 36, which only run when step 32 finds a
            // flag bit set.
            event=37;eventWait=30;waitKey=true;
        }
        if(event==33){
            txt[0]="観鈴「あのクローン技術ってやっぱり";
            txt[1]="　　　豚とか牛とか増やすために作っ";
            txt[2]="　　　たの？」";
            event++;eventWait=30;waitKey=true;
        }
        if(event==32){
            txt[0]="神奈「もはや言葉など不要。1000年間";
            txt[1]="　　　守り続けてきた複製技術、今こ";
            txt[2]="　　　そ見せてやる！」";
            // 35 if either choice bit is set, otherwise straight to the end at 37.
            event=37;if(flag!=0)event=35;eventWait=30;waitKey=true;
        }
        if(event==31){
            txt[0]="観鈴「往人さん、友達。」";
            txt[1]="";
            event++;eventWait=30;waitKey=true;
            // Routes on the choice bits. flag 3 goes 31, 33, 34, 37; flag 1 or 2 goes 31, 32, 35,
            // 36, 37; flag 0 goes 31, 32, 37.
            if(flag==3)event=33;
        }
        if(event==30){
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("SKIP",Command.SCREEN,0);
            addCommand(softKey);
            setEnemy(0,0,0,0,0,0,0,0,0);
            txt[3]="";
            pos[0][PS_X]=30;pos[0][PS_Z]=90;pos[0][PS_Y]=0;
            mov[0][0]=mov[0][1]=mov[0][2]=mov[0][3]=mov[0][4]=mov[0][5]=mov[0][6]=0;
            state[0][0]=state[0][1]=state[0][2]=0;
            enemyCount=1;
            // The type-26 boss starts 10 above the floor with a 25 by 46 box and 700 hp before
            // level scaling.
            setEnemy(1,26,150,10,90 ,25,46,5, 700);
            aiPhase=0;
            txt[0]="神奈「よくもまあ、あれだけのクローン";
            txt[1]="　　　を友達するとは…」";
            txt[2]="";
            waitKey=true;
            event++;eventWait=30;
        }
        /* ２－１へ */
        if(event==106){
            event=EVT_ON;
            section=1;
            // 切替を取り消す
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("切換",Command.SCREEN,0);
            addCommand(softKey);
        }
        // 空攻撃
        if(event==105){
            // Two walkers, or three from level 1. Like stage 1's, they walk left until event 106
            // hands over to play.
            enemyCount=2;
            setEnemy(1,8,240,0,90 ,17,46,5, 100);
            setEnemy(2,8,240,0,105 ,17,46,5, 100);
            if(level>=1) {
                enemyCount=3;
                setEnemy(3,8,240,0,120 ,17,46,5, 100);
            }
            txt[0]="観鈴「しかも、また往人さんが沢山。";
            txt[1]="　　　観鈴ちんダブルピンチ！」";
            ai[3]=ai[2]=ai[1]=EAI_GOLEFT;
            event++;eventWait=24;
        }
        if(event==104){
            // Emptying slot 1 is what lets event 105 spawn a new walker there, since setEnemy
            // skips occupied slots.
            ai[3]=ai[1]=state[1][3]=0;
            txt[0]="観鈴「わっ、往人さんが木の葉のよう";
            txt[1]="　　　に」";
            waitKey=true;
            event++;eventWait=30;
        }
        if(event==103){
            txt[0]="往人「きぬがさ」";
            txt[1]="";
            // Empties slot 2 (the bubble) for the same reason, so event 105 can reuse it.
            state[2][3]=0;
            // EAI_STAR2 flies left like EAI_STAR and also climbs 2 px per step.
            ai[1]=EAI_STAR2;
            event++;eventWait=12;
        }
        if(event==102){
            txt[0]="観鈴「あ…シャボン玉」";
            txt[1]="";
            // A type-24 bubble at height 27. In script mode, bubbles drift left at 4 px per step
            // and bob 2 px up and down.
            setEnemy(2,24,240,27,90 ,22,9,5, 500);
            event++;eventWait=39;
        }
        if(event==101){
            txt[0]="観鈴「私は友達いっぱい出来た。」";
            txt[1]="";
            // At stage 2 only bit 1 can be set, so this alternate line appears exactly when the
            // first choice took its first option.
            if(flag==1){
                txt[0]="観鈴「くろーんだとか言ってたよ」";
                txt[1]="";
            }
            waitKey=true;
            event++;eventWait=30;
        }
        /* ３－１へ */
        if(event==205){
            int i;
            // Stops the fall started at event 204 and zeroes the sprites' timers, so the next move
            // step clears their motion and they stand for play.
            for(i=1 ; i<=enemyCount ; i++){
                // 加速度リセット
                mov[i][1]=0;
                // タイマー終了
                mov[i][6]=0;
            }
            event=EVT_ON;
            section=1;
            // 切替を取り消す
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("切換",Command.SCREEN,0);
            addCommand(softKey);
        }
        if(event==204){
            int i;
            // Two walkers at level 0, three otherwise. They start at height 240 with gravity 2 and
            // no timeout, and the script-mode floor clamp stops them at height 0.
            enemyCount=3;
            if(level==0)enemyCount=2;
            for(i=1 ; i<=enemyCount ; i++){
                // Same X and depth layout as the play waves in nextSection, here dropped from
                // above.
                setEnemy(i,8,150+i*7,240,90+15*i ,17,46,5, 100);
                mov[i][1]=-2;
                mov[i][6]=0x0FFFFFFF;
            }
            txt[0]="観鈴「結局いつもと同じパターン…」";
            event++;eventWait=30;
        }
        if(event==203){
            // Removes the slot-1 sprite that left upward at event 201.
            state[1][3]=0;
            txt[0]="往人「ぎゃあああ」";
            waitKey=true;
            event++;eventWait=30;
        }
        if(event==202){
            txt[0]="往人「そんな…空中になんて…」";
            txt[1]="";
            waitKey=true;
            event++;eventWait=30;
        }
        if(event==201){
            // Slot 1 rises 33 px per step with no gravity and no timeout, leaving the top of the
            // screen.
            mov[1][4]=33;mov[1][6]=0x0FFFFFFF;
            txt[0]="観鈴「いってらっしゃーい。」";
            txt[1]="";
            event++;eventWait=30;
        }
        // エンディング　終了
        if(event==319){
            event=EVT_ON;
            // mode 0 makes run idle and paint show the title, and credit 2 makes the next FIRE a
            // fresh run.
            mode=0;
            credit=2;
            if(softKey!=null)removeCommand(softKey);
        }
        if(event==318){
            txt[0]="往人「ああ…友情っていいものだ…」";
            waitKey=true;
            event++;eventWait=30;
        }
        if(event==317){
            txt[0]="観鈴「…全力で殴ります。」";
            txt[1]="";
            waitKey=true;
            event++;eventWait=30;
        }
        if(event==316){
            txt[0]="往人「観鈴…俺を止めたければ力ずく";
            txt[1]="　　　でとめてみろ！」";
            waitKey=true;
            event++;eventWait=30;
        }
        if(event==315){
            // 往人に戻る
            section=2;
            // Slot 1 was emptied at event 306, so this spawn succeeds. With section 2, the next
            // nextSection call, from a clear or from SKIP, reaches section 3, which the stage-4
            // branch treats as the end of the game.
            setEnemy(1,8,240,0,90 ,17,46,5, 100);
            ai[1]=EAI_GOLEFT;
            txt[0]=txt[1]="";
            event++;eventWait=20;
        }
        if(event==314){
            event++;eventWait=15;
        }
        if(event==313){
            txt[0]="観鈴「やっぱり往人さんを行かせちゃ";
            txt[1]="　　　いけないよね…」";
            waitKey=true;
            event++;eventWait=30;
        }
        /* エンディングへ */
        if(event==312){
            // The extra scene plays only at level 2 with at least 110 kills and no life lost
            // (credit still 2). Every other run returns to the title here.
            if(level==2&&kills>=110&&credit>=2){
                event++;eventWait=30;return;
            }
            event=EVT_ON;
            mode=0;
            credit=2;
            if(softKey!=null)removeCommand(softKey);
        }
        if(event==311){
            StringBuffer sb=new StringBuffer();
            txt[1]="";
            sb.append("称号 : ");
            // The titles are tested in order and the first match wins: any lost life, then few
            // kills, then a short total play time, then kill tiers. At level 0 with no life lost,
            // 60 kills and 4000 ticks played, the first three tests fail and the kills >= 50 tier
            // applies.
            if(level==0){
                if(credit<2)               sb.append("名も無き観鈴");
                else if(kills<=33)         sb.append("孤高の観鈴");
                else if(playTime<=3190)   sb.append("横浜最速の観鈴");
                else if(kills>=90)        sb.append("グレーテッドウォーリア");
                else if(kills>=70)        sb.append("至高の観鈴");
                else if(kills>=50)        sb.append("うわさの観鈴");
                else sb.append("名も無き観鈴");
            }
            if(level==1){
                if(credit<2)               sb.append("名も無き観鈴");
                else if(kills<=48)         sb.append("孤高の観鈴");
                else if(playTime<=4930)   sb.append("横浜最速の観鈴");
                else if(kills>=105)       sb.append("クレイジーファイター");
                else if(kills>=85)        sb.append("至高の観鈴");
                else if(kills>=65)        sb.append("うわさの観鈴");
                else sb.append("名も無き観鈴");
            }
            if(level==2){
                if(credit<2)               sb.append("名も無き観鈴");
                else if(kills<=51)         sb.append("孤高の観鈴");
                else if(playTime<=5030)   sb.append("横浜最速の観鈴");
                else if(kills>=110)       sb.append("ゲイルアモーメント");
                else if(kills>=90)        sb.append("至高の観鈴");
                else if(kills>=70)        sb.append("うわさの観鈴");
                else sb.append("名も無き観鈴");
            }
            txt[0]=sb.toString();
            event++;eventWait=30;waitKey=true;
        }
        if(event==310){
            // score is the banked remaining ticks, shown like the stage clock: minutes are
            // score/600, seconds (score/10)%60, then the tenths digit followed by a literal 0. The
            // else branch pads seconds below 10, so 605 ticks show as 1'00"50.
            if(score/10%60>=10)
              txt[0]="合計残り時間 : "+(score/600)+"'"+(score/10%60)+"\""+(score%10)+"0";
            else
              txt[0]="合計残り時間 : "+(score/600)+"'0"+(score/10%60)+"\""+(score%10)+"0";
            txt[1]="友達　　　　 : "+kills+"人";
            event++;eventWait=30;waitKey=true;
        }
        if(event==309){
            txt[0]="Blue Harbor Presents";
            txt[1]="";
            event++;eventWait=30;waitKey=true;
        }
        if(event==308){
            txt[1]="Design : artist_a";
            event++;eventWait=30;waitKey=true;
        }
        if(event==307){
            txt[1]="Programming : coder_b";
            event++;eventWait=30;waitKey=true;
        }
        if(event==306){
            // Removes slot 1, which walked off after event 305.
            state[1][3]=0;
            txt[0]="―Staff―";
            event++;eventWait=30;waitKey=true;
        }
        if(event==305){
            ai[1]=EAI_GOLEFT;
            txt[0]="";
            event++;eventWait=50;
        }
        if(event==304){
            txt[0]="往人「I'll be back.」";
            event++;eventWait=30;waitKey=true;
        }
        if(event==303){
            // Clearing ai stops the walk started at event 302, so the sprite stands still during
            // the exchange.
            ai[1]=0;
            txt[0]="観鈴「往人さん！」";
            event++;eventWait=30;waitKey=true;
        }
        if(event==302){
            ai[1]=EAI_GOLEFT;
            txt[0]="観鈴「往人さん…帰ってくるよね？」";
            txt[1]="";
            event++;eventWait=35;
        }
        /* ステージ４開始 */
        if(event==301){
            txt[0]="往人「いや…クローンの元となる素材";
            txt[1]="　　　がここに一人いる…」";
            txt[2]="";
            waitKey=true;
            event++;eventWait=30;
        }
        if(event==999){
            // Target of SKIP: commandAction sets it with a 5-tick wait, and paint blacks out the
            // screen meanwhile. Play then resumes through nextSection, so a skipped script reaches
            // the next section by increment rather than by the script's own hand-over.
            event=EVT_ON;
            // 切替を取り消す
            if(softKey!=null)removeCommand(softKey);
            softKey=new Command("切換",Command.SCREEN,0);
            addCommand(softKey);
            nextSection();
        }
        if(event==1000){

        }
    }

    /*--------------------
        次のセクションへ
    --------------------*/
    private void nextSection()
    {
        // シーンスタート！
        section++;
        // Clearing subLevel and subTimer drops any banner still showing.
        subLevel=0;subTimer=0;
        // The player restarts near the left edge at X 10, keeping depth.
        pos[0][PS_X]=10;
        // A helper that is on screen is moved just off the left edge with its state kept; a READY
        // helper snaps back beside the player on the next tick.
        if(shadow[SR_X]>0)shadow[SR_X]=-10;
        // Clearing every enemy slot first is what lets each case below spawn into slots 1 to 5
        // through setEnemy.
        setEnemy(0,0,0,0,0,0,0,0,0);
        // 1'st
        if(stage==1){
            // Repeats stage 1's scripted layout for the SKIP path: slot 3 alone, or slots 2 to 4
            // from level 1, standing at X 106 to 116.
            if(section==1){
                pos[0][PS_X]=30;pos[0][PS_Z]=90;
                enemyCount=1;
                setEnemy(3,8,106,0,90 ,17,46,5, 100);
                if(level>=1) {
                    enemyCount=3;
                    setEnemy(2,8,116,0,75 ,17,46,5, 100);
                    setEnemy(4,8,116,0,105 ,17,46,5, 100);
                }
            }
            if(section==2){
                int i;
                enemyCount=2;
                if(level==1)enemyCount=3;
                if(level==2)enemyCount=5;
                for(i=1 ; i<=enemyCount ; i++){
                    // Wave layout: slot i stands at X 150+7i and depth 90+15i, so slot 1 is at
                    // 157, 105 and slot 4 at 178, 150. Slot 5 starts at depth 165 and the
                    // play-mode clamp pulls it to 150 on its first move.
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
            }
            if(section==3){
                int i;
                enemyCount=2;
                if(level==1)enemyCount=3;
                if(level==2)enemyCount=4;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
            }
            if(section==4){
                int i;
                enemyCount=4;
                if(level==0)enemyCount=3;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
            }
            if(section==5){
                shadow[SR_X]=-20;shadow[SR_STATE]=SRS_HIDE;
                /* サブキャラ佳乃タイム！ */
                event=10;
                eventTimer();
                enemyCount=1;
                setEnemy(1,14,150,0,90 ,17,38,5, 500);
                setEnemy(2,18,130,0,90 ,11,14, 5,500);
            }
            // Reached only when SKIP cuts a boss scene short, since the scene's own end sets
            // section 6 without calling here. The boss is spawned fresh after the clear above.
            if(section==6){
                enemyCount=1;
                setEnemy(1,14,150,0,90 ,17,38,5, 500);
                setEnemy(2,18,130,0,90 ,11,14, 5,500);
            }
            if(section==7){
                // Section 7 ends the stage: remaining time is banked into score and opening()
                // starts the next script. section is reset to 0 before the stage-2 block below
                // runs in this same call, so none of that block's cases fire.
                stage=2;section=0;
                score+=timer;
                // 空攻撃
                opening();
            }
        }
        // 2'nd
        if(stage==2){
            if(section==1){
                int i;
                enemyCount=3;
                if(level==0)enemyCount=2;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,192,0,90+15*i ,17,46,5, 100);
                }
            }
            if(section==2){
                int i;
                enemyCount=4;
                if(level==0)enemyCount=2;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
                // At level 2 a type-18 runner joins in slot 5. enemyCount does not include it, and
                // it removes itself once off screen with no counted enemies left.
                if(level==2)setEnemy(5,18,130,0,90 ,11,14, 5,500);
            }
            if(section==3){
                int i;
                enemyCount=3;
                if(level==0)enemyCount=2;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
                if(level==2)setEnemy(5,18,130,0,90 ,11,14, 5,500);
            }
            if(section==4){
                int i;
                enemyCount=4;
                if(level==0)enemyCount=3;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
                if(level==1||level==2)setEnemy(5,18,130,0,90 ,11,14, 5,500);
            }
            if(section==5){
                shadow[SR_X]=-20;shadow[SR_STATE]=SRS_HIDE;
                /* サブキャラ美凪タイム！ */
                event=20;
                eventTimer();
                enemyCount=1;
                setEnemy(1,19,150,0,90 ,17,38,5, 700);
                aiPhase=0;
            }
            if(section==6){
                enemyCount=1;
                setEnemy(1,19,150,0,90 ,17,38,5, 700);
                aiPhase=0;
            }
            if(section==7){
                stage=3;section=0;
                score+=timer;
                // キナゲトウ
                opening();
            }
        }
        // 3'rd
        if(stage==3){
            if(section==1){
                int i;
                enemyCount=3;
                if(level==0)enemyCount=2;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
            }
            if(section==2){
                int i;
                enemyCount=4;
                if(level==0)enemyCount=2;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
                if(level>=1)setEnemy(5,18,130,0,90 ,11,14, 5,500);
            }
            if(section==3){
                int i;
                enemyCount=4;
                if(level==0)enemyCount=3;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
                if(level==2)setEnemy(5,18,130,0,90 ,11,14, 5,500);
            }
            if(section==4){
                int i;
                enemyCount=3;
                if(level==0)enemyCount=2;
                for(i=1 ; i<=enemyCount ; i++){
                    setEnemy(i,8,150+i*7,0,90+15*i ,17,46,5, 100);
                }
                if(level==1||level==2)setEnemy(5,18,130,0,90 ,11,14, 5,500);
            }
            if(section==5){
                shadow[SR_X]=-20;shadow[SR_STATE]=SRS_HIDE;
                /* サブキャラ神奈タイム！ */
                event=30;
                eventTimer();
                enemyCount=1;
                setEnemy(1,26,150,10,90 ,25,46,5, 700);
                aiPhase=0;
            }
            if(section==6){
                enemyCount=1;
                setEnemy(1,26,150,10,90 ,25,46,5, 700);
                aiPhase=0;
            }
            if(section==7){
                // Banks the remaining time as at the other stage ends; as there, section 0 keeps
                // the stage-4 block below from acting in this call.
                score+=timer;
                // クローンタイム
                stage=4;section=0;
                opening();
            }
        }
        // 4'th
        if(stage==4){
            // Stage 4 has no waves. Section 1 is reached by skipping its opening and section 3
            // after the extra scene, and both return to the title with credits refilled.
            if(section==1||section==3){
                    mode=0;credit=2;
                    // 切替を取り消す
                    if(softKey!=null)removeCommand(softKey);
            }
        }
    }

    /*-------------------------------------------------
        キーの処理　
    ---------------------------------------------------*/
    public void keyPressed(int key)
    {
        int button=getGameAction(key);

        // '#' swaps only between play (1) and pause (-1), and it is checked before the title
        // branch, so it has no effect on the title screen. run sleeps through mode -1.
        if(key==KEY_POUND)
        {
            if(mode==-1)mode=1;
            else if(mode==1)mode=-1;
        }
        /* セレクト画面の処理 */
        if(mode==0){
            // The menu row is clamped to 0..2 and becomes level in init. FIRE starts the game.
            if(button==UP)select--;
            if(button==DOWN)select++;
            if(select<0)select=0;
            if(select>2)select=2;
            if(button==FIRE)init();
            return;
        }
        // Each press maps to one control through an else-if chain, tested in the order 1, 2, 3 or
        // 4, then directions. A key already DOWN is not set back to PUSH, so holding it does not
        // repeat an action.
        if(key==KEY_NUM1&&this.key[KEY_A]!=KS_DOWN )this.key[KEY_A]=KS_PUSH;
        else if(key==KEY_NUM2&&this.key[KEY_B]!=KS_DOWN )this.key[KEY_B]=KS_PUSH;
        else if((key==KEY_NUM4||key==KEY_NUM3)&&this.key[KEY_C]!=KS_DOWN )this.key[KEY_C]=KS_PUSH;
        else
        if(button==UP&&this.key[KEY_UP]!=KS_DOWN )this.key[KEY_UP]=KS_PUSH;
        else if(button==DOWN&&this.key[KEY_DOWN]!=KS_DOWN )this.key[KEY_DOWN]=KS_PUSH;
        else if(button==LEFT&&this.key[KEY_LEFT]!=KS_DOWN )this.key[KEY_LEFT]=KS_PUSH;
        else if(button==RIGHT&&this.key[KEY_RIGHT]!=KS_DOWN )this.key[KEY_RIGHT]=KS_PUSH;
    }

    /*-------------------------------------------------
        キーを離したとき
    ---------------------------------------------------*/
    public void keyReleased(int key)
    {
        int button=getGameAction(key);

        // Sets RELEASE, and the next tick turns it into UP. Because RELEASE is below KS_DOWN, the
        // key counts as not held from this moment.
        if(key==KEY_NUM1)this.key[KEY_A]=KS_RELEASE;
        else if(key==KEY_NUM2)this.key[KEY_B]=KS_RELEASE;
        else if(key==KEY_NUM4||key==KEY_NUM3)this.key[KEY_C]=KS_RELEASE;
        else
        if(button==UP)this.key[KEY_UP]=KS_RELEASE;
        else if(button==DOWN)this.key[KEY_DOWN]=KS_RELEASE;
        else if(button==LEFT)this.key[KEY_LEFT]=KS_RELEASE;
        else if(button==RIGHT)this.key[KEY_RIGHT]=KS_RELEASE;
    }
    
    /*------------------------
        コマンドボタンが押されたとき処理
    --------------------------*/
    public void commandAction(Command c, Displayable d)
    {
        // Ignored on the title screen. During play the soft key toggles the helper. During a
        // script it requests event 999, which run fires after 5 ticks.
        if(c==softKey&&mode!=0)
        {
            if(event==EVT_ON){
                // HIDE or GOING calls the helper back from wherever it is, and READY or COMING
                // sends it away. A helper in ATTACK, ATTACK_BACK or GOING2 ignores the key.
                if(shadow[SR_STATE]==SRS_HIDE||shadow[SR_STATE]==SRS_GOING){
                    shadow[SR_STATE]=SRS_COMING;shadow[SR_TIMER]=8;shadow[SR_Y]=60;
                }
                else
                if(shadow[SR_STATE]==SRS_READY||shadow[SR_STATE]==SRS_COMING)
                {
                    shadow[SR_STATE]=SRS_GOING;
                }
            }
            else{
                eventWait=5;
                event=999;
            }
        }
    }

    /*--------------------------
        敵にダメージを与える関数
        戻り値 : 対象が倒れたかどうか
    ----------------------------*/
    private boolean EnemyDamage(int n){

        // Slot 0 is the player. Callers subtract hp first and then call here to apply the result.
        if(n==0){
            if(hp[0]<=0){
                // Out of hp with no credit left ends the run at the title; otherwise one credit is
                // spent and init restarts the current stage. Returns true either way, so the
                // caller stops handling that enemy for the tick.
                if(credit==0){
                    mode=0;credit=2;
                    // 切替を取り消す
                    if(softKey!=null)removeCommand(softKey);
                }
                else{
                    credit--;
                    init();
                }
                return true;
            }
            // A player who survives is stunned: pushed left 2 px per step for 5 steps, shown in
            // the knockback frame, and given 6 ticks of hitCool, during which every enemy hit
            // check, all of which require hitCool 0, passes over the player.
            state[0][1]=3;
            mov[0][3]=-2;mov[0][5]=0;mov[0][6]=4;
            state[0][2]=5;state[0][0]=3;
            hitCool=6;
            return false;
        }
        else{
            // For enemies, only a death is applied here. The attacker has already subtracted the
            // damage, and a surviving enemy's reaction belongs to its own branch in run.
            if(hp[n]<=0){
                state[n][3]=0;
                // Emptying the type frees the slot for setEnemy, and enemyCount reaching 0 lets
                // the player walk on. The banners fire on the kill that makes kills exactly 50 or
                // 100.
                kills++;
                enemyCount--;
                if(kills==50&&subLevel<=2)
                {
                    txt[3]="お前こそ、万夫不当の豪傑よ！";
                    subTimer=20;
                    subLevel=2;
                }
                if(kills==100&&subLevel<=2)
                {
                    txt[3]="お前こそ、真の三国無双よ！";
                    subTimer=20;
                    subLevel=2;
                }
                return true;
            }
        }
        return false;
    }

    /*------------
        基本処理
    --------------*/
    public void run() {
        int i;

        while(true)
        {
            // Each loop starts by asking for a repaint of the state the previous tick left. The
            // loop never ends, and an exception only cuts the current tick short, including its
            // sleep.
            repaint();
            try{
                // Title and pause only wait 100 ms, so no clock, AI or motion advances while
                // paused.
                if(mode==0||mode==-1)
                {
                    Thread.sleep(100);
                    continue;
                }
                // イベント処理中は
                if(event!=EVT_ON)
                {
                    // キー処理
                    for(i=0 ; i<7 ; i++)
                    {
                        // While a script runs, the stage clock and player movement stand still;
                        // only keys, two simple AIs, sprite motion and the event countdown
                        // advance. In a choice, a push moves the highlight or, on A, B or C,
                        // enters the chosen step at once. Otherwise a push during a waitKey step
                        // sets eventWait to 1, so the countdown below fires the next step in this
                        // same tick.
                        if(key[i]==KS_PUSH)
                        {
                            if(event==1000){
                                if(i==KEY_DOWN)select=1;
                                if(i==KEY_UP)select=0;
                                if(i==KEY_A||i==KEY_C||i==KEY_B)
                                {
                                    event=jumpEvents[select];
                                    eventTimer();
                                    select=0;
                                    key[i]=KS_DOWN;
                                    // Marking the key DOWN before the continue keeps the same
                                    // press from also acting on the step just entered.
                                    continue;
                                }
                            } else
                            if(waitKey)eventWait=1;
                            key[i]=KS_DOWN;
                        }
                        // A released key becomes UP here because the play branch's key update does
                        // not run during scripts.
                        if(key[i]==KS_RELEASE)key[i]=KS_UP;
                    }
                    
                    // 敵AIタイマー関数
                    for(i=1 ; i<ENEMY_COUNT+1 ; i++)
                    {
                        // Script-mode AI only handles types 8 and 24; any other type just keeps
                        // the motion it already has.
                        if(state[i][3]==0)continue;
                        // 往人の動き
                        if(state[i][3]==8)
                        {
                            // 次の攻撃処理
                            if(state[i][1]==0&&ai[i]==EAI_GOLEFT){
                                // GOLEFT re-arms a short walk on each idle tick, so the walk never
                                // pauses. HIT, STAR and STAR2 act once and clear ai so they do not
                                // repeat.
                                mov[i][3]=-2;
                                state[i][1]=1;mov[i][6]=1;
                                state[i][2]=1;
                            }
                            if(state[i][1]<=1&&ai[i]==EAI_HIT){
                                state[i][1]=2;mov[i][6]=4;
                                state[i][2]=2;ai[i]=0;
                            }
                            // A flight countdown of 30 gives 31 steps at 8 px, carrying the sprite
                            // 248 px to the left.
                            if(state[i][1]<=2&&ai[i]==EAI_STAR){
                                mov[i][3]=-8;
                                state[i][1]=3;mov[i][6]=30;
                                state[i][2]=5;ai[i]=0;
                            }
                            if(state[i][1]<=2&&ai[i]==EAI_STAR2){
                                mov[i][3]=-8;mov[i][4]=2;
                                state[i][1]=3;mov[i][6]=30;
                                state[i][2]=5;ai[i]=0;
                            }
                        }
                        // シャボン玉の動き
                        if(state[i][3]==24){
                            // The first tick fixes the bubble's drift and countdown; every later
                            // tick only flips its vertical speed below.
                            if(ai[i]==0){
                                mov[i][3]=-4;
                                mov[i][4]=-2;
                                mov[i][6]=0x0FFFFFFF;
                                ai[i]=1;
                            }
                            // Flipping the vertical speed every tick makes the bubble bob 2 px up
                            // and down while it drifts left.
                            if(ai[i]==1){
                                if(mov[i][4]==-2)mov[i][4]=2;
                                else mov[i][4]=-2;
                            }
                        }
                    }
                    
                    // 敵関数
                    for(i=1 ; i<ENEMY_COUNT+1 ; i++)
                    {
                        // 移動処理
                        pos[i][PS_X]+=mov[i][MS_VX]+=mov[i][MS_AX];
                        pos[i][PS_Y]+=mov[i][MS_VY]+=mov[i][MS_AY];
                        pos[i][PS_Z]+=mov[i][MS_VZ]+=mov[i][MS_AZ];
                        // Only height is clamped in script mode. X and depth are left free, so
                        // scripted sprites can walk or fly off screen.
                        if(pos[i][PS_Y]<0)pos[i][PS_Y]=0;
                        // タイマー処理
                        if(mov[i][6]<=0){
                            mov[i][0]=mov[i][1]=mov[i][2]=mov[i][3]=mov[i][4]=mov[i][5]=0;
                            state[i][0]=state[i][1]=state[i][2]=0;
                        }
                        else
                        mov[i][6]--;
                    }
                    
                    // イベントタイマー処理
                    if(eventWait>=0)eventWait--;
                    // The countdown rests at -1. Reaching 0 clears waitKey and runs one script
                    // step, which usually sets a new wait. The stage clock is only decremented in
                    // the play branch, so scripts cost no time.
                    if(eventWait==0)
                    {
                        waitKey=false;
                        eventTimer();
                    }
                    Thread.sleep(100);
                    continue;
                }
// ----------------------------------------------------------------
                // キー処理
                if((key[KEY_LEFT]>=KS_DOWN||key[KEY_RIGHT]>=KS_DOWN||key[KEY_UP]>=KS_DOWN||key[KEY_DOWN]>=KS_DOWN)&&state[0][1]==0){
                    // Walking starts only when the player is idle. The two steps armed here end in
                    // a reset, and the next tick re-arms them while the key is held, so movement
                    // is continuous: 4 px per tick sideways and 3 in depth. If opposite keys are
                    // both held, right beats left and up beats down.
                    state[0][1]=1;
                    mov[0][6]=1;
                    state[0][2]=6;
                    if(key[KEY_LEFT]>=KS_DOWN)mov[0][3]=-4;
                    if(key[KEY_DOWN]>=KS_DOWN)mov[0][5]=-3;
                    if(key[KEY_UP]>=KS_DOWN)mov[0][5]=3;
                    if(key[KEY_RIGHT]>=KS_DOWN)mov[0][3]=4;
                }
                if(key[KEY_C]==KS_PUSH){
                    // C either jumps, when the helper is away, or launches the helper, when it is
                    // READY; both need the player below busy 2.
                    if(state[0][1]<2) {
                        if(shadow[SR_STATE]==SRS_HIDE||shadow[SR_STATE]==SRS_GOING||shadow[SR_STATE]==SRS_GOING2) {
                            // The jump sets vertical speed 20 with gravity 4: heights run 16, 28,
                            // 36, 40, 40, 36, 28, 16, 0, and the tenth step is clamped at the
                            // floor. Horizontal acceleration is zeroed but the walking speed is
                            // kept, so a moving jump carries on.
                            state[0][1]=2;
                            mov[0][4]=20;
                            mov[0][1]=-4;mov[0][6]=9;
                            mov[0][0]=mov[0][2]=0;
                            state[0][2]=1;state[0][0]=2;
                        }
                        if(shadow[SR_STATE]==SRS_READY) {
                            // The player freezes (busy 2, all motion zeroed, timer 99) until
                            // ATTACK_BACK brings the helper home and zeroes the player's timer.
                            // The banner uses level 1, so it never replaces a level-2 banner
                            // already showing.
                            shadow[SR_STATE]=SRS_ATTACK;
                            state[0][2]=2;state[0][1]=2;
                            mov[0][0]=mov[0][1]=mov[0][2]=0;
                            mov[0][3]=mov[0][4]=mov[0][5]=0;
                            mov[0][6]=99;
                            if(subLevel<=1)
                            {
                                txt[3]="大自然のお仕置き";
                                subTimer=10;
                                subLevel=1;
                            }
                        }
                    }
                    // C during a B kick (action 1) becomes a jump kick: a small hop (vertical
                    // speed 6, gravity 2) drifting right 1 px per step for 7 steps. A B pushed in
                    // that state adds a 15-point strike.
                    if(state[0][0]==1){
                        if(shadow[SR_STATE]==SRS_HIDE||shadow[SR_STATE]==SRS_GOING||shadow[SR_STATE]==SRS_GOING2) {
                            state[0][0]=4;
                            state[0][2]=4;mov[0][6]=6;
                            mov[0][3]=1;mov[0][4]=6;mov[0][1]=-2;
                        }
                    }
                }
                // A and B pushed in the same tick start the rush. The separate A and B checks
                // below still run but fail their busy-below-2 test, so only the rush begins.
                if(key[KEY_A]==KS_PUSH&&key[KEY_B]==KS_PUSH){
                    if(state[0][1]<2) {
                        state[0][1]=2;
                        mov[0][6]=12;
                        mov[0][2]=mov[0][0]=mov[0][5]=0;
                        mov[0][3]=5;
                        state[0][2]=1;state[0][0]=7;
                        if(subLevel<=1)
                        {
                            txt[3]="観鈴ちんアンドレ";
                            subTimer=10;
                            subLevel=1;
                        }
                    }
                }
                // Punch reach: the enemy's left edge must lie 12 to 28 px right of the player's,
                // with the depth ranges touching. A player at X 30 hits an enemy at X 42 to 58.
                // Only the lowest qualifying slot is hit, and a bail-out is passed over. The
                // damage is subtracted here and the enemy's branch reacts to action 3.
                if(key[KEY_A]==KS_PUSH){
                    if(state[0][1]<2) {
                        state[0][1]=2;
                        mov[0][6]=2;
                        mov[0][5]=mov[0][0]=mov[0][2]=mov[0][3]=0;
                        state[0][2]=2;state[0][0]=6;
                        // 攻撃ヒットチェック
                        for(i=1 ; i<ENEMY_COUNT+1 ; i++)
                        {
                            if(state[i][3]==0)continue;
                            if(pos[0][PS_X]+12<=pos[i][PS_X]&&pos[0][PS_X]+28>=pos[i][PS_X]
                                &&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]
                                &&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D])
                            {
                                if(state[i][0]==10)continue;
                                state[i][0]=3;
                                hp[i]-=20;
                                break;
                            }
                        }
                    }
                }
                if(key[KEY_B]==KS_PUSH)
                {
                    // Kick: reach 17 to 36 px, 30 damage, and the same one-target rule; its
                    // countdown of 4 gives 5 steps.
                    if(state[0][1]<2) {
                        state[0][1]=2;state[0][0]=1;
                        mov[0][6]=4;
                        mov[0][5]=mov[0][0]=mov[0][2]=mov[0][3]=0;
                        state[0][2]=3;
                        // 攻撃ヒットチェック
                        for(i=1 ; i<ENEMY_COUNT+1 ; i++)
                        {
                            if(state[i][3]==0)continue;
                            if(pos[0][PS_X]+17<=pos[i][PS_X]&&pos[0][PS_X]+36>=pos[i][PS_X]
                                &&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]
                                &&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D])
                            {
                                if(state[i][0]==10)continue;
                                state[i][0]=3;
                                hp[i]-=30;
                                break;
                            }
                        }
                    }
                    // A B push during a jump kick strikes with the kick's reach for 15 points; a
                    // banner is shown even on a miss.
                    if(state[0][0]==4){
                        state[0][2]=3;
                        // 攻撃ヒットチェック
                        for(i=1 ; i<ENEMY_COUNT+1 ; i++)
                        {
                            if(state[i][3]==0)continue;
                            if(pos[0][PS_X]+17<=pos[i][PS_X]&&pos[0][PS_X]+36>=pos[i][PS_X]
                                &&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]
                                &&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D])
                            {
                                if(state[i][0]==10)continue;
                                state[i][0]=3;
                                hp[i]-=15;
                                break;
                            }
                        }
                        if(subLevel<=1)
                        {
                            txt[3]="観鈴ちんソバット";
                            subTimer=10;
                            subLevel=1;
                        }
                    }
                }
                // On the kick's last counted tick the frame changes to 4.
                if(state[0][0]==1&&mov[0][6]==1)state[0][2]=4;
                if(state[0][0]==7)
                {
                    // 攻撃ヒットチェック
                    for(i=1 ; i<ENEMY_COUNT+1 ; i++)
                    {
                        if(state[i][3]==0)continue;
                        // The rush hits an enemy whose box spans the point 18 px right of the
                        // player. It deals 3 per tick over 12 ticks (up to 36 on one enemy) while
                        // moving right at 5. Slots in bailout (10) are passed over.
                        if(pos[0][PS_X]+18<=pos[i][PS_X]+box[i][HA_W]&&pos[0][PS_X]+18>=pos[i][PS_X]
                            &&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]
                            &&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D])
                        {
                            if(state[i][0]==10)continue;
                            state[i][0]=3;
                            hp[i]-=3;
                            break;
                        }
                    }
                }
                // 移動処理
                pos[0][PS_X]+=mov[0][MS_VX]+=mov[0][MS_AX];
                pos[0][PS_Y]+=mov[0][MS_VY]+=mov[0][MS_AY];
                pos[0][PS_Z]+=mov[0][MS_VZ]+=mov[0][MS_AZ];
                if(pos[0][PS_Y]<0)pos[0][PS_Y]=0;
                // The player is kept to depths 65..150 and X of 0 or more. There is no right-hand
                // cap, because the right edge is how a section is left.
                if(pos[0][PS_Z]>150)pos[0][PS_Z]=150;
                if(pos[0][PS_Z]<65)pos[0][PS_Z]=65;
                if(pos[0][PS_X]<0)pos[0][PS_X]=0;
                
                // 敵が残っていたら押し戻す
                if(pos[0][PS_X]>200&&state[0][0]!=2&&enemyCount>0)
                {
                    // While any counted enemy remains, crossing X 200 stuns the player and pushes
                    // them back like a hit, but with no damage and no hitCool. A plain jump
                    // (action 2) is exempt while it lasts.
                    state[0][1]=3;
                    mov[0][3]=-2;mov[0][5]=0;mov[0][6]=4;
                    state[0][2]=5;
                }
                
                // 敵が全滅した or クリア
                if(enemyCount==0&&pos[0][PS_X]>240)
                {
                    // With every counted enemy gone, passing X 240 starts the next section. If
                    // that began a script, the rest of this play tick is skipped.
                    nextSection();
                    if(event!=EVT_ON)continue;
                }
                // タイマー処理
                if(mov[0][6]<=0){
                    // Same countdown rule as the enemies: when the player's action ends, motion
                    // and state are cleared and the player is idle again.
                    mov[0][0]=mov[0][1]=mov[0][2]=mov[0][3]=mov[0][4]=mov[0][5]=0;
                    state[0][0]=state[0][1]=state[0][2]=0;
                }
                else
                mov[0][6]--;
                
                // ヒットクール
                if(hitCool>0)hitCool--;
                
                // When a banner's time runs out, subLevel returns to 0 so any banner can show
                // again.
                if(subTimer>0)
                {
                    subTimer--;
                    if(subTimer==0)subLevel=0;
                }

                // キー処理
                for(i=0 ; i<7 ; i++)
                {
                    // Ends the one-tick life of a PUSH and turns RELEASE into UP.
                    if(key[i]==KS_RELEASE)key[i]=KS_UP;
                    if(key[i]==KS_PUSH)key[i]=KS_DOWN;
                }

                // One tick off the stage clock per play tick. playTime counts up for the ending's
                // rating. Running out of time costs a credit, just like losing all hp.
                timer--;
                playTime++;
                if(timer<=0) {
                    if(credit==0){
                        mode=0;credit=2;
                        // 切替を取り消す
                        if(softKey!=null)removeCommand(softKey);
                    }
                    else{
                        credit--;
                        init();
                    }
                    continue;
                }
                
                // 敵関数
                for(i=1 ; i<ENEMY_COUNT+1 ; i++)
                {
                    if(state[i][3]==0)continue;

                    // 往人の動き
                    if(state[i][3]==8)
                    {
                        // 攻撃を食らったら
                        if(state[i][0]==3)
                        {
                            // EnemyDamage removes the sprite if its hp is 0 or less; everything up
                            // to the continue handles that kill.
                            if(EnemyDamage(i)) {
                                // アイテム出現
                                itemCount--;
                                // Each type-8 kill adds 10 ticks, plus 90 at level 0 or 40 at
                                // level 1, except in stage 3 from section 5 on. A level-0 kill is
                                // thus worth 100 ticks, shown as 10 seconds.
                                timer+=10;
                                if(stage!=3||section<5)
                                {
                                    if(level==1)timer+=40;
                                    if(level==0)timer+=90;
                                }
                                // Drop roll: itemCount falls by one per kill and a random 0..3 is
                                // subtracted. The drop can first come on the 7th kill since the
                                // last drop (3 - 3) and is certain on the 10th (0 minus anything).
                                // The item goes into the slot EnemyDamage just emptied, so
                                // setEnemy accepts it.
                                if((itemCount-(random.nextInt()&0x7fffffff)%4)<=0) {
                                    itemCount=10;
                                    mov[i][0]=mov[i][1]=mov[i][2]=mov[i][3]=mov[i][4]=mov[i][5]=mov[i][6]=0;
                                    setEnemy(i,25,pos[i][PS_X],0,pos[i][PS_Z] ,7,11,5,1000);
                                }
                                continue;
                            }
                            // A survivor is knocked right 2 px per step for 5 steps. A plan of 5
                            // or 6 is switched to 7.
                            if(state[i][1]<3){
                                state[i][1]=3;mov[i][3]=2;mov[i][5]=0;mov[i][6]=4;
                                state[i][0]=0;state[i][2]=5;
                                if(ai[i]==5||ai[i]==6)ai[i]=7;
                            }
                        }
                        // 攻撃繰り出し
                        if(state[i][1]<1&&(random.nextInt()&0x7fffffff)%6!=0&&state[0][0]!=3&&pos[i][PS_X]+4>=pos[0][PS_X]+box[0][HA_W]&&pos[i][PS_X]-2<=pos[0][PS_X]+box[0][HA_W]&&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D]){
                            // Strike: an idle type-8 rolls 5 in 6, needs the player not already
                            // reeling, and needs its left edge between 4 px inside and 2 px past
                            // the player's right edge, with depths touching. A player at X 30 with
                            // width 20 is struck by an enemy at X 46 to 52. The pose plays
                            // regardless, but the 10 damage is skipped while hitCool runs or the
                            // player is airborne.
                            state[i][2]=2;
                            state[i][1]=1;mov[i][6]=4;
                            mov[i][0]=mov[i][2]=mov[i][5]=mov[i][3]=0;
                            // 攻撃ヒットチェック
                            if(hitCool==0&&state[0][0]!=2&&state[0][0]!=4){
                                hp[0]-=10;
                                if(EnemyDamage(0)){
                                    continue;
                                }
                            }
                        }
                        // ステージが進んだら往人パンチ
                        if((stage==1&&section>=3||stage==2||stage==3)&&state[i][1]<1&&(random.nextInt()&0x7fffffff)%35==0&&pos[i][PS_X]>55&&pos[i][PS_X]>pos[0][PS_X]){
                            // From stage 1 section 3 on, an idle type-8 past X 55 and right of the
                            // player rolls 1 in 35 to lunge: action 9 at 5 px per step to the left
                            // for 11 steps. The contact check further down takes 2 hp.
                            state[i][2]=2;
                            state[i][1]=1;
                            state[i][0]=9;
                            mov[i][6]=10;
                            mov[i][3]=-5;mov[i][5]=0;
                            if(subLevel<=2)
                            {
                                txt[3]="往人パンチ";
                                subTimer=10;
                                subLevel=2;
                            }
                        }
                        // さらに進んだらベイルアウト
                        if((level==2&&stage==1&&section>=4||stage==2&&(level==2||section>=3)||stage==3)&&state[i][1]<1&&(random.nextInt()&0x7fffffff)%48==0&&pos[i][PS_X]>55&&pos[i][PS_X]>pos[0][PS_X]) {
                            // Bail-out: action 10 launches straight up at 33 with gravity 2 and no
                            // timeout. Heights run 31, 60, 87 and so on, and the 13th step reaches
                            // 247, past 240, where the check below moves the sprite over the
                            // player and drops it. It needs level 2 from stage 1 section 4, stage
                            // 2 at level 2 or from section 3, or any part of stage 3, and rolls 1
                            // in 48.
                            state[i][2]=0;
                            state[i][1]=3;
                            state[i][0]=10;
                            mov[i][6]=0x0FFFFFFF;
                            mov[i][4]=33;mov[i][1]=-2;
                            if(subLevel<=2)
                            {
                                txt[3]="ベイルアウト";
                                subTimer=10;
                                subLevel=2;
                            }
                        }
                        // 移動開始処理
                        if(state[i][1]==0){
                            // A new plan is rolled only when aiCount runs out: ai 0..8, kept for 4
                            // to 8 idle decisions. 0-5 chase the player's right edge and depth at
                            // 2 px, 6-7 line up in depth at 1 px, and 8 backs off right at 3 px
                            // while X is under 210.
                            if(aiCount[i]<=0){
                                ai[i]=(random.nextInt()&0x7fffffff)%9;
                                aiCount[i]=4+(random.nextInt()&0x7fffffff)%5;
                            }
                            if(ai[i]<=5){
                                if(pos[i][PS_X]>pos[0][PS_X]+box[0][HA_W])mov[i][3]=-2;
                                if(pos[i][PS_X]+box[i][HA_W]<pos[0][PS_X]+box[0][HA_W])
                                  mov[i][3]=2;
                                if(pos[i][PS_Z]+box[i][HA_D]<pos[0][PS_Z])
                                  mov[i][5]=2;
                                if(pos[i][PS_Z]>pos[0][PS_Z]+box[0][HA_D])
                                  mov[i][5]=-2;
                                // With enough enemies, slots 3, 4 and 5 halve their chase speed on
                                // one or both axes (2 becomes 1), so they close in more slowly
                                // than slots 1 and 2.
                                if(enemyCount>=3&&i==3)
                                  mov[i][3]/=2;
                                if(enemyCount>=4&&i==4)
                                  mov[i][5]/=2;
                                if(enemyCount>=5&&i==5){
                                  mov[i][3]/=2;mov[i][5]/=2;
                                }
                            }
                            else
                            if(ai[i]<=7){
                                if(pos[i][PS_Z]+box[i][HA_D]<pos[0][PS_Z])mov[i][5]=1;
                                if(pos[i][PS_Z]>pos[0][PS_Z]+box[0][HA_D])
                                  mov[i][5]=-1;
                                if(enemyCount>=2&&i==2&&pos[i][PS_X]<110)
                                  mov[i][3]=2;
                                if(i==3)mov[i][5]=1;
                                if(i==4)mov[i][5]=-1;
                            }
                            else if(pos[i][PS_X]<210)mov[i][3]=3;
                            // A move is armed only if some speed was set, and then runs the two
                            // steps of a timer of 1. aiCount counts decisions, including those
                            // that set no motion.
                            if(mov[i][3]!=0||mov[i][5]!=0){
                                state[i][1]=1;
                                mov[i][6]=1;
                                state[i][2]=1;
                            }
                            aiCount[i]--;
                        }
                        // 攻撃ヒットチェック
                        if(state[i][0]==9&&pos[i][PS_X]<=pos[0][PS_X]+box[0][HA_W]&&pos[i][PS_X]+box[i][HA_W]>=pos[0][PS_X]&&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D]&&hitCool==0&&state[0][0]!=2&&state[0][0]!=4) {
                            // Lunge contact: an overlap in X and depth during action 9. The 6
                            // ticks of hitCool set by the first contact stop it from hitting on
                            // every step.
                            hp[0]-=2;
                            if(EnemyDamage(0)){
                                continue;
                            }
                        }
                        // ベイルアウト処理
                        if(state[i][0]==10&&mov[i][4]>0&&pos[i][PS_Y]>240)
                        {
                            // Once above 240 while still rising, the diver is placed over the
                            // player's X and depth and falls at a speed of -30 to -21, with
                            // gravity 2 adding to it.
                            pos[i][PS_X]=pos[0][PS_X];
                            pos[i][PS_Z]=pos[0][PS_Z];
                            mov[i][4]=-30 + (random.nextInt()&0x7fffffff)%10;
                            if(subLevel<=2)
                            {
                                txt[3]="往人ダイビング";
                                subTimer=10;
                                subLevel=2;
                            }
                        }
                        // ベイルアウト処理
                        if(state[i][0]==10&&mov[i][4]<0){
                            // 攻撃ヒットチェック
                            if(state[0][0]!=3&&pos[i][PS_X]+box[i][HA_W]>=pos[0][PS_X]&&pos[i][PS_X]<=pos[0][PS_X]+box[0][HA_W]&&pos[i][PS_Y]<=pos[0][PS_Y]+box[0][HA_H]&&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D]&&hitCool==0){
                                // A diver that meets an airborne player (action 2 or 4) also
                                // forces the player's vertical speed to its own. The hit costs 20.
                                if (state[0][0] == 2 || state[0][0] == 4) {
                                    mov[0][4] = mov[i][4];
                                }
                                hp[0]-=20;
                                if(EnemyDamage(0)){
                                    continue;
                                }
                            }
                            // On landing, the timer is zeroed so the next move step turns the
                            // sprite back into an ordinary idle walker.
                            if(pos[i][PS_Y]<=0)mov[i][6]=0;
                        }
                    }
                    
                    // 佳乃の動き
                    if(state[i][3]==14)
                    {
                        // 攻撃を食らったら
                        if(state[i][0]==3)
                        {
                            if(EnemyDamage(i)) {
                                continue;
                            }
                            // A survivor is knocked right 1 px per step for 5 steps. The tens
                            // digit of ai is the summon stage: at 300 hp or less a type-18 runner
                            // with ai 100 enters slot 3, and at 200 or less another enters slot 4,
                            // each once. From 500 hp at level 0, the seventh 30-point kick leaves
                            // 290 and calls the first runner.
                            state[i][1]=3;mov[i][3]=1;mov[i][5]=0;mov[i][6]=4;
                            state[i][0]=0;state[i][2]=3;
                            // 体力が減ったらポテト追加
                            if(hp[i]<=300&&ai[i]<10){
                                setEnemy(3,18,240,0,90,11,14,5,500);
                                ai[3]=100;
                                ai[i]+=10;
                                if(subLevel<=2)
                                {
                                    txt[3]="ポテトコンビネーション";
                                    subTimer=10;
                                    subLevel=2;
                                }
                            }
                            if(hp[i]<=200&&ai[i]<20){
                                setEnemy(4,18,240,0,90,11,14,5,500);
                                ai[4]=100;
                                ai[i]+=10;
                                if(subLevel<=2)
                                {
                                    txt[3]="ポテトイリュージョン";
                                    subTimer=10;
                                    subLevel=2;
                                }
                            }
                        }
                        // 攻撃繰り出し
                        if(state[i][1]<1&&(random.nextInt()&0x7fffffff)%3==0&&state[0][0]!=3&&pos[i][PS_X]+10>=pos[0][PS_X]+box[0][HA_W]&&pos[i][PS_X]-5<=pos[0][PS_X]+box[0][HA_W]&&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D]){
                            // Strike: 1 in 3, with the boss's left edge between 10 px inside and 5
                            // px past the player's right edge, for 6 damage under the same
                            // cooldown and airborne exemptions as type 8.
                            state[i][2]=2;
                            state[i][1]=1;mov[i][6]=4;
                            mov[i][0]=mov[i][2]=mov[i][5]=mov[i][3]=0;
                            // 攻撃ヒットチェック
                            if(hitCool==0&&state[0][0]!=2&&state[0][0]!=4){
                                hp[0]-=6;
                                if(EnemyDamage(0)){
                                    continue;
                                }
                            }
                        }
                        // 移動開始処理
                        if(state[i][1]==0){
                            // Re-rolls keep the tens digit, so the summon stage survives. The ones
                            // digit picks the move: 0-3 chase at 1 px, 4-6 line up in depth at 2
                            // px, 7 steps left at 2 px while X is over 50, and anything else steps
                            // right at 1 px while X is under 200.
                            if(aiCount[i]<=0){
                                if(ai[i]<10)ai[i]=(random.nextInt()&0x7fffffff)%9;
                                else
                                if(ai[i]<20)ai[i]=(random.nextInt()&0x7fffffff)%9+10;
                                else
                                ai[i]=(random.nextInt()&0x7fffffff)%9+20;
                                aiCount[i]=4+(random.nextInt()&0x7fffffff)%5;
                            }
                            if(ai[i]%10<=3){
                                if(pos[i][PS_X]>pos[0][PS_X]+box[0][HA_W])mov[i][3]=-1;
                                if(pos[i][PS_X]+box[i][HA_W]<pos[0][PS_X]+box[0][HA_W])
                                  mov[i][3]=1;
                                if(pos[i][PS_Z]+box[i][HA_D]<pos[0][PS_Z])
                                  mov[i][5]=1;
                                if(pos[i][PS_Z]>pos[0][PS_Z]+box[0][HA_D])
                                  mov[i][5]=-1;
                            }
                            else
                            if(ai[i]%10<=6){
                                if(pos[i][PS_Z]+box[i][HA_D]<pos[0][PS_Z])mov[i][5]=2;
                                if(pos[i][PS_Z]>pos[0][PS_Z]+box[0][HA_D])
                                  mov[i][5]=-2;
                            }
                            else
                            if(ai[i]%10==7&&pos[i][PS_X]>50)mov[i][3]=-2;
                            else
                            if(pos[i][PS_X]<200)mov[i][3]=1;
                            if(mov[i][3]!=0||mov[i][5]!=0){
                                state[i][1]=1;
                                mov[i][6]=1;
                                state[i][2]=1;
                            }
                            aiCount[i]--;
                        }
                    }
                    
                    // ポテトの動き
                    if(state[i][3]==18) {
                        // A runner starts itself on its first tick: 10 px per step to the left,
                        // with no timeout.
                        if(mov[i][3]==0) {
                            mov[i][3]=-10;
                            mov[i][6]=0x0FFFFFFF;
                        }
                        // Once well past the left edge (below -200), a runner vanishes if no
                        // counted enemy remains. Otherwise it re-enters at X 240.
                        if(pos[i][PS_X]<-200) {
                            if(enemyCount==0) {
                                state[i][3]=0;
                                continue;
                            }
                            // Runners summoned by a boss (ai 100) come back at a random depth of
                            // 75..139 and at 12 to 14 px per step.
                            if(ai[i]==100) {
                                pos[i][PS_X]=240;
                                pos[i][PS_Z]=75+(random.nextInt()&0x7fffffff)%65;
                                mov[i][3]=-14+(random.nextInt()&0x7fffffff)%3;
                            }
                            else {
                                // Other runners roll a lane 0..39 and keep it in ai. 0..20 enter
                                // near the player's depth (player depth - 10 + roll), 21..30 enter
                                // at depth 140 drifting down 2 per step, and 31..39 enter at 75
                                // drifting up.
                                ai[i]=(random.nextInt()&0x7fffffff)%40;
                                if(ai[i]<=20) {
                                    pos[i][PS_X]=240;
                                    pos[i][PS_Z]=pos[0][PS_Z]-10+ai[i];
                                    mov[i][3]=-10;mov[i][5]=0;
                                }
                                else if(ai[i]<=30) {
                                    pos[i][PS_X]=240;
                                    pos[i][PS_Z]=140;
                                    mov[i][3]=-10;mov[i][5]=-2;
                                }
                                else {
                                    pos[i][PS_X]=240;
                                    pos[i][PS_Z]=75;
                                    mov[i][3]=-10;mov[i][5]=2;
                                }
                            }
                        }
                        // Summoned runners and lanes 0..10 home in, moving 4 px per step toward
                        // the player's depth while 0 to 45 px ahead of the player, and otherwise
                        // stop moving in depth. Other lanes keep their depth speed.
                        if(ai[i]<=10||ai[i]==100) {
                            if((pos[i][PS_X]-pos[0][PS_X])<=45&&(pos[i][PS_X]-pos[0][PS_X])>=0) {
                                if(pos[i][PS_Z]<pos[0][PS_Z])
                                  mov[i][5]=4;
                                if(pos[i][PS_Z]>pos[0][PS_Z])
                                  mov[i][5]=-4;
                            }
                            else {
                                mov[i][5]=0;
                            }
                        }
                        // 攻撃ヒットチェック
                        if(mov[i][3]<0&&state[0][0]!=3&&pos[i][PS_X]+box[i][HA_W]>=pos[0][PS_X]&&pos[i][PS_X]<=pos[0][PS_X]+box[0][HA_W]&&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D]&&hitCool==0&&state[0][0]!=2&&state[0][0]!=4){
                            // A runner hurts only while moving left. It takes 15 and passes
                            // through rather than being removed.
                            hp[0]-=15;
                            if(EnemyDamage(0)){
                                continue;
                            }
                        }
                    }
                    
                    // 美凪の動き
                    if(state[i][3]==19)
                    {
                        // 攻撃を食らったら
                        if(state[i][0]==3)
                        {
                            if(EnemyDamage(i)) {
                                continue;
                            }
                            // Each hit the boss survives holds it for 5 steps and drops a type-23
                            // sprite into slot 2 from height 240 over the player, if that slot is
                            // free. aiPhase only picks the banner, shown at 200 hp and below 150.
                            state[i][1]=3;mov[i][3]=0;mov[i][5]=0;mov[i][6]=4;
                            state[i][0]=0;state[i][2]=3;
                            // みちるの出現
                            setEnemy(2,23,pos[0][PS_X],240,pos[0][PS_Z] ,18,38,5, 500);
                            // 体力によってモード変更
                            if(aiPhase==0&&hp[i]<=200){
                                if(subLevel<=2)
                                {
                                    txt[3]="みちる[カオスモード]";
                                    subTimer=10;
                                    subLevel=2;
                                }
                                aiPhase=1;
                            }
                            if(aiPhase==1&&hp[i]<150){
                                if(subLevel<=2)
                                {
                                    txt[3]="美凪[オメガモード]";
                                    subTimer=10;
                                    subLevel=2;
                                }
                                aiPhase=2;
                            }
                        }
                        // 攻撃繰り出し
                        if(state[i][1]<1&&(random.nextInt()&0x7fffffff)%(10+hp[i]/150)==0&&pos[i][PS_X]>pos[0][PS_X]&&state[0][0]!=3){
                            // The attack chance rises as hp falls: 1 in (10 + hp/150), so 1 in 14
                            // at 700 hp and 1 in 10 below 150. Action 8 holds the boss for 7
                            // steps.
                            state[i][2]=2;
                            state[i][1]=1;mov[i][6]=6;
                            mov[i][0]=mov[i][2]=mov[i][5]=mov[i][3]=0;
                            // 特殊攻撃開始処理
                            state[i][0]=8;
                        }
                        // 本格攻撃、シャボン玉の生成
                        if(state[i][0]==8&&mov[i][6]==3){
                            // On the tick its timer reads 3, a bubble is placed 22 px ahead at
                            // height 27 in the first free slot among 3, 4 and 5. If all three are
                            // taken, no bubble is made.
                            if(state[3][3]==0){
                                setEnemy(3,24,pos[i][PS_X]-22,27,pos[i][PS_Z] ,22,9,5, 500);
                            }
                            else
                            if(state[4][3]==0){
                                setEnemy(4,24,pos[i][PS_X]-22,27,pos[i][PS_Z] ,22,9,5, 500);
                            }
                            else
                            if(state[5][3]==0){
                                setEnemy(5,24,pos[i][PS_X]-22,27,pos[i][PS_Z] ,22,9,5, 500);
                            }
                        }
                        // 体力が減ったらみちるが落ちてくる
                        if(hp[i]<=200&&(random.nextInt()&0x7fffffff)%30==0){
                            // Low hp adds random drops into slot 2: 1 in 30 per tick at 200 or
                            // less, otherwise 1 in 50 at 400 or less. They take effect only while
                            // the slot is free.
                            setEnemy(2,23,pos[0][PS_X],240,pos[0][PS_Z] ,18,38,5, 500);
                        }
                        else
                        if(hp[i]<=400&&(random.nextInt()&0x7fffffff)%50==0){
                            setEnemy(2,23,pos[0][PS_X],240,pos[0][PS_Z] ,18,38,5, 500);
                        }
                        // 移動開始処理
                        if(state[i][1]==0){
                            if(aiCount[i]<=0){
                                ai[i]=(random.nextInt()&0x7fffffff)%9;
                                aiCount[i]=4+(random.nextInt()&0x7fffffff)%5;
                            }
                            if(ai[i]<=5){
                                // Same plan table as type 8, except that it advances left only
                                // while X is over 120 and backs off right up to X 230.
                                if(pos[i][PS_X]>120&&pos[i][PS_X]>pos[0][PS_X]+box[0][HA_W])mov[i][3]=-2;
                                if(pos[i][PS_X]+box[i][HA_W]<pos[0][PS_X]+box[0][HA_W])
                                  mov[i][3]=2;
                                if(pos[i][PS_Z]+box[i][HA_D]<pos[0][PS_Z])
                                  mov[i][5]=2;
                                if(pos[i][PS_Z]>pos[0][PS_Z]+box[0][HA_D])
                                  mov[i][5]=-2;
                            }
                            else
                            if(ai[i]<=7){
                                if(pos[i][PS_Z]+box[i][HA_D]<pos[0][PS_Z])mov[i][5]=1;
                                if(pos[i][PS_Z]>pos[0][PS_Z]+box[0][HA_D])
                                  mov[i][5]=-1;
                            }
                            else if(pos[i][PS_X]<230)mov[i][3]=3;
                            if(mov[i][3]!=0||mov[i][5]!=0){
                                state[i][1]=1;
                                mov[i][6]=1;
                                state[i][2]=1;
                            }
                            aiCount[i]--;
                        }
                    }

                    // みちるの動き
                    if(state[i][3]==23)
                    {
                        // Phase 0 falls from where it was placed at -30 to -21 px per step with
                        // gravity 2. Phase 1 launches back up at 33 on touching the floor, and
                        // phase 2 removes it once above 240. It is never counted in enemyCount.
                        if(ai[i]==0) {
                            mov[i][4]=-30 + (random.nextInt()&0x7fffffff)%10;
                            mov[i][1]=-2;
                            mov[i][6]=0x0FFFFFFF;
                            ai[i]=1;
                        }
                        if(ai[i]==1 && pos[i][PS_Y]<=0) {
                            mov[i][4]=33;
                            mov[i][1]=-2;
                            ai[i]=2;
                        }
                        if(pos[i][PS_Y]>240&&ai[i]==2) {
                            state[i][3]=0;
                            ai[i]=0;
                            continue;
                        }
                        // 攻撃ヒットチェック
                        if(mov[i][4]<0&&state[0][0]!=3&&pos[i][PS_X]+box[i][HA_W]>=pos[0][PS_X]&&pos[i][PS_X]<=pos[0][PS_X]+box[0][HA_W]&&pos[i][PS_Y]<=pos[0][PS_Y]+box[0][HA_H]&&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D]&&hitCool==0){
                            // It hurts only while falling and only reaching down to the top of the
                            // player's box, for 30. An airborne player's vertical speed is forced
                            // to match its fall.
                            if (state[0][0] == 2 || state[0][0] == 4) {
                                mov[0][4] = mov[i][4];
                            }
                            hp[0]-=30;
                            if(EnemyDamage(0)){
                                continue;
                            }
                        }
                    }

                    // シャボン玉の動き
                    if(state[i][3]==24)
                    {
                        // The first tick fixes the bubble's bob and gives it no timeout.
                        if(ai[i]==0) {
                            mov[i][3]=-4;
                            mov[i][4]=-2;
                            mov[i][6]=0x0FFFFFFF;
                            ai[i]=1;
                        }
                        if(ai[i]==1) {
                            // Play-mode bubbles re-roll their drift to 4..6 px left every tick
                            // while bobbing, and vanish once fully past the left edge (X below
                            // minus their width).
                            mov[i][3]=-6 + (random.nextInt()&0x7fffffff)%3;
                            if(mov[i][4]==-2)mov[i][4]=2;
                            else mov[i][4]=-2;
                            if(pos[i][PS_X]<-box[i][HA_W]) {
                                state[i][3]=0;
                                ai[i]=0;
                                continue;
                            }
                        }
                        // 攻撃ヒットチェック
                        if(mov[i][4]<0&&state[0][0]!=3&&pos[i][PS_X]+box[i][HA_W]>=pos[0][PS_X]&&pos[i][PS_X]<=pos[0][PS_X]+box[0][HA_W]&&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D]&&hitCool==0&&state[0][0]!=2){
                            // A bubble hurts only on the downward half of its bob, and not during
                            // a plain jump. It takes 5 and pops; a jump-kicking player drops to
                            // height 0 at once.
                            if (state[0][0] == 4) {
                                pos[0][PS_Y] = 0;
                            }
                            hp[0]-=5;
                            if(EnemyDamage(0)){
                                continue;
                            }
                            state[i][3]=0;
                            ai[i]=0;
                        }
                    }

                    // ドロリの動き
                    if(state[i][3]==25&&state[0][0]!=2&&pos[i][PS_X]+box[i][HA_W]>=pos[0][PS_X]&&pos[i][PS_X]<=pos[0][PS_X]+box[0][HA_W]&&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D]) {
                        // Touching the item, except mid-jump, heals 50, capped at the 100 the HP
                        // bar is drawn for, and removes it.
                        hp[0]+=50;
                        if(hp[0]>100)hp[0]=100;
                        state[i][3]=0;
                        ai[i]=0;
                        if(subLevel<=2)
                        {
                            txt[3]="どろり濃厚ジュース[ピーチ味]GET!";
                            subTimer=10;
                            subLevel=2;
                        }
                    }
                    
                    // 神奈の動き
                    if(state[i][3]==26)
                    {
                        // 攻撃を食らったら
                        if(state[i][0]==3)
                        {
                            // Hits count only near the ground, with height no more than the
                            // player's box height. Otherwise hp is floored at 1, so the boss
                            // cannot fall while airborne. Its death is handled here rather than in
                            // EnemyDamage, so it never raises a kill-count banner.
                            if(pos[i][PS_Y]<=box[0][HA_H]) {
                                if(hp[i]<=0) {
                                    state[i][3]=0;
                                    kills++;
                                    enemyCount--;
                                    continue;
                                }
                                // ハメ防止
                                pos[i][PS_X]+=2;
                                state[i][1]=3;
                                state[i][0]=0;
                            }
                            else if(hp[i]<=0) {
                                hp[i]=1;
                            }
                            // At 100 hp or less, each hit tick rolls 1 in 6 to drop a type-23
                            // sprite into slot 4.
                            if(hp[i]<=100&&(random.nextInt()&0x7fffffff)%6==0){
                                setEnemy(4,23,pos[0][PS_X],240,pos[0][PS_Z] ,18,38,5, 500);
                            }
                        }
                        // 発動処理
                        if(ai[i]==0) {
                            // ai 0 rises 3 px per step with no timeout. At height 60 or more (ai
                            // 1) it stops and summons two 1-hp type-8 clones.
                            mov[i][6]=0x0FFFFFFF;
                            mov[i][4]=3;
                            ai[i]=1;
                            aiCount[i]=0;
                        }
                        if(ai[i]==1&&pos[i][PS_Y]>=60) {
                            mov[i][4]=0;
                            ai[i]=2;
                            enemyCount=3;
                            // Any sprite still in slot 2 or 3 is removed first, because setEnemy
                            // will not replace a live one.
                            if(state[2][3]!=0)state[2][3]=0;
                            if(state[3][3]!=0)state[3][3]=0;
                            setEnemy(3,8,pos[i][PS_X],250,pos[i][PS_Z]+7 ,17,46,5, 1);
                            setEnemy(2,8,pos[i][PS_X],250,pos[i][PS_X]-7 ,17,46,5, 1);
                            // The clones start at height 250 already in action 10 and rising, so
                            // the very next bail-out check drops them on the player. enemyCount 3
                            // is the boss plus both clones.
                            state[2][0]=state[3][0]=10;
                            mov[2][4]=mov[3][4]=1;
                            mov[2][6]=mov[3][6]=0x0FFFFFFF;
                            state[2][1]=state[3][1]=3;
                        }
                        if(ai[i]==2) {
                            if(pos[i][PS_Z]+box[i][HA_D]<pos[0][PS_Z])mov[i][5]=1;
                            else if(pos[i][PS_Z]>pos[0][PS_Z]+box[0][HA_D])mov[i][5]=-1;
                            else mov[i][5]=0;
                            // With both clones gone (only the boss counted), it descends at 3 px
                            // per step and, at height 10 or less, lands into the ground phase and
                            // summons another pair.
                            if(enemyCount==1)ai[i]=3;
                            if(hp[i]<=100&&(random.nextInt()&0x7fffffff)%700==0){
                                setEnemy(4,23,pos[0][PS_X],240,pos[0][PS_Z] ,18,38,5, 500);
                            }
                        }
                        if(ai[i]==3) {
                            mov[i][4]=-3;
                            ai[i]=4;
                        }
                        if(ai[i]==4&&pos[i][PS_Y]<=10) {
                            mov[i][4]=0;
                            ai[i]=5;
                            enemyCount=3;
                            if(state[2][3]!=0)state[2][3]=0;
                            if(state[3][3]!=0)state[3][3]=0;
                            setEnemy(3,8,pos[i][PS_X],250,pos[i][PS_Z]+7 ,17,46,5, 1);
                            setEnemy(2,8,pos[i][PS_X],250,pos[i][PS_X]-7 ,17,46,5, 1);
                            state[2][0]=state[3][0]=10;
                            mov[2][4]=mov[3][4]=1;
                            mov[2][6]=mov[3][6]=0x0FFFFFFF;
                            state[2][1]=state[3][1]=3;
                        }
                        // In the ground phase, aiCount is a dash sub-step rather than a counter: 0
                        // waits, 1 settles to the floor, 2 dashes left as action 9, and 3 drops
                        // back in at X 130 from height 240.
                        if(ai[i]==5){
                            if(level>=1&&hp[i]<=100&&(random.nextInt()&0x7fffffff)%700==0){
                                setEnemy(4,23,pos[0][PS_X],240,pos[0][PS_Z] ,18,38,5, 500);
                            }
                            // 移動方向の決定
                            if(aiCount[i]==0) {
                                // At sub-step 0 it lines up in depth, returns to ai 0 for another
                                // rise when it is alone, and advances aiPhase at 350 and 250 hp,
                                // the second time adding a boss-summoned runner in slot 5.
                                if(pos[i][PS_Z]+box[i][HA_D]<pos[0][PS_Z])mov[i][5]=1;
                                else if(pos[i][PS_Z]>pos[0][PS_Z]+box[0][HA_D])mov[i][5]=-1;
                                else mov[i][5]=0;
                                if(enemyCount==1)ai[i]=0;
                                if(aiPhase==0&&hp[i]<=350) aiPhase=1;
                                if(aiPhase==1&&hp[i]<=250) {
                                    setEnemy(5,18,240,0,90,11,14,5,500);
                                    ai[5]=100;
                                    aiPhase=2;
                                }
                            }
                            // The dash chance at sub-step 0 is rand%50/(aiPhase+1) == 0: 1 in 50
                            // in phase 0, 2 in 50 in phase 1 (rolls 0 and 1) and 3 in 50 in phase
                            // 2.
                            if(aiCount[i]==0&&(random.nextInt()&0x7fffffff)%50/(aiPhase+1)==0) {
                                mov[i][5]=0;
                                mov[i][4]=-2;
                                aiCount[i]=1;
                            }
                            if(aiCount[i]==1&&pos[i][PS_Y]<=0) {
                                mov[i][4]=0;
                                mov[i][3]=-18;
                                aiCount[i]=2;
                                state[i][0]=9;
                                if(subLevel<=2)
                                {
                                    txt[3]="阿修羅閃空";
                                    subTimer=10;
                                    subLevel=2;
                                }
                            }
                            if(aiCount[i]==2&&pos[i][PS_X]<-box[i][HA_W]) {
                                state[i][0]=0;
                                mov[i][3]=0;
                                pos[i][PS_X]=130;
                                mov[i][4]=-5;
                                pos[i][PS_Y]=240;
                                aiCount[i]=3;
                            }
                            if(aiCount[i]==3&&pos[i][PS_Y]<=10) {
                                mov[i][4]=0;
                                aiCount[i]=0;
                            }
                            if(state[i][0]==9 && pos[i][PS_X]<=pos[0][PS_X]+box[0][HA_W]&&pos[i][PS_X]+box[i][HA_W]>=pos[0][PS_X]&&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D]&&hitCool==0&&state[0][0]!=2) {
                                // The dash costs 30 and knocks the player out of the air, zeroing
                                // height, vertical speed and gravity. A plain jump avoids it but a
                                // jump kick does not.
                                hp[0]-=30;
                                mov[0][1]=mov[0][4]=pos[0][PS_Y]=0;
                                if(EnemyDamage(0)){
                                }
                            }
                        }
                    }

                }
                // 敵の移動
                for(i=1 ; i<ENEMY_COUNT+1 ; i++)
                {
                    // 移動処理
                    pos[i][PS_X]+=mov[i][MS_VX]+=mov[i][MS_AX];
                    // All enemy slots move once per play tick by the same speed-then-position rule
                    // as the player, including slots that are empty or off screen.
                    pos[i][PS_Y]+=mov[i][MS_VY]+=mov[i][MS_AY];
                    pos[i][PS_Z]+=mov[i][MS_VZ]+=mov[i][MS_AZ];
                    if(pos[i][PS_Y]<0)pos[i][PS_Y]=0;
                    // Enemies are kept to the player's depth range. X is capped at 240 only while
                    // moving right, so runners and dashes can still leave by the left edge.
                    if(pos[i][PS_Z]>150)pos[i][PS_Z]=150;
                    if(pos[i][PS_Z]<65)pos[i][PS_Z]=65;
                    if(pos[i][PS_X]>240&&mov[i][MS_VX]>0)pos[i][PS_X]=240;
                    // タイマー処理
                    if(mov[i][6]<=0){
                        // Same countdown rule as everywhere else: when an enemy's timed move or
                        // action ends, it returns to idle with no motion.
                        mov[i][0]=mov[i][1]=mov[i][2]=mov[i][3]=mov[i][4]=mov[i][5]=0;
                        state[i][0]=state[i][1]=state[i][2]=0;
                    }
                    else
                    mov[i][6]--;
                }
                
                // 影処理
                shadow[SR_TIMER]--;if(shadow[SR_TIMER]<=0)shadow[SR_TIMER]=8;
                // shadow[SR_TIMER] cycles from 8 down to 1. Height drops 2 on counts 8-5 and rises
                // 2 on 4-1, a swing of 8 px every 8 ticks.
                shadow[SR_Y]+=2;
                if(shadow[SR_TIMER]>=5)shadow[SR_Y]-=4;
                // A READY helper follows 20 px to the left of the player on every tick.
                if(shadow[SR_STATE]==SRS_READY)        shadow[SR_X]=pos[0][PS_X]-20;
                // COMING slides in 8 px per tick and snaps to READY once it reaches 20 px left of
                // the player.
                if(shadow[SR_STATE]==SRS_COMING) {
                    shadow[SR_X]+=8;
                    if(shadow[SR_X]>=pos[0][PS_X]-20) {
                        shadow[SR_STATE]=SRS_READY;
                        shadow[SR_X]=pos[0][PS_X]-20;
                    }
                }
                // GOING and GOING2 leave at 6 px per tick and become HIDE at X -20 or less, after
                // which paint stops drawing the helper.
                if(shadow[SR_STATE]==SRS_GOING||shadow[SR_STATE]==SRS_GOING2) {
                    shadow[SR_X]-=6;
                    if(shadow[SR_X]<=-20)shadow[SR_STATE]=SRS_HIDE;
                }
                // The attack flies right 10 and up 5 per tick on top of the bob until 90 px past
                // the player, then returns. A hit on the player (action 3) aborts it as GOING2.
                if(shadow[SR_STATE]==SRS_ATTACK) {
                    shadow[SR_X]+=10;
                    shadow[SR_Y]-=5;
                    if(shadow[SR_X]>=pos[0][PS_X]+90)    shadow[SR_STATE]=SRS_ATTACK_BACK;
                    // ダメージを受けた場合
                    if(state[0][0]==3)shadow[SR_STATE]=SRS_GOING2;
                    // 攻撃判定あり
                    for(i=1 ; i<ENEMY_COUNT+1 ; i++)
                    {
                        if(state[i][3]==0)continue;
                        // The helper's box, 15 wide and 14 tall, is tested against every live
                        // enemy whose depth range touches the player's. There is no break, so each
                        // overlapping enemy loses 5 per tick.
                        if(shadow[SR_X]+15>=pos[i][PS_X]
                            &&shadow[SR_X]<=pos[i][PS_X]+box[i][HA_W]
                            &&shadow[SR_Y]<=pos[i][PS_Y]+box[i][HA_H]
                            &&shadow[SR_Y]+14>=pos[i][PS_Y]
                            &&pos[0][PS_Z]+box[0][HA_D]>=pos[i][PS_Z]&&pos[0][PS_Z]<=pos[i][PS_Z]+box[i][HA_D])
                        {
                            if(state[i][0]==10)continue;
                            state[i][0]=3;hp[i]-=5;
                        }
                    }
                }
                // The return leg reverses the attack's motion and is also aborted by a hit on the
                // player.
                if(shadow[SR_STATE]==SRS_ATTACK_BACK) {
                    shadow[SR_X]-=10;
                    shadow[SR_Y]+=5;
                    // Back beside the player, it becomes READY and zeroes the player's timer, so
                    // the next countdown check ends the freeze.
                    if(shadow[SR_X]<=pos[0][PS_X]-20) {
                        shadow[SR_STATE]=SRS_READY;
                        mov[0][6]=0;
                    }
                    // ダメージを受けた場合
                    if(state[0][0]==3)shadow[SR_STATE]=SRS_GOING2;
                }
                // This pause sets the tick length that the stage clock, hitCool, eventWait and
                // every movement countdown are measured in.
                Thread.sleep(100);
            }catch(Exception e){ }
		}
    }

    /*----------------
        描画処理
    ------------------*/
    public void paint(Graphics g){

        int i;int j;
        // Only the background fill uses the canvas size; everything else assumes a 240 by 240
        // area.
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.setColor(230,230,255);
        g.fillRect(0,0,getWidth(),getHeight());
        // The title screen draws text only, so it works before any image has loaded.
        if(mode==0) {
            g.setColor(255,100,100);
            g.drawString("観鈴ちん",90,100,Graphics.BOTTOM|Graphics.LEFT);
            g.setColor(100,100,255);
            g.drawString("Fight!",95,118,Graphics.BOTTOM|Graphics.LEFT);
            g.setColor(0,0,0);
            // The cursor moves 14 px per menu row, lining up with the three labels below.
            g.drawString(">>",82,190+select*14,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString("Eazy",95,190,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString("Normal",95,204,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString("Hard",95,218,Graphics.BOTTOM|Graphics.LEFT);
            return;
        }
        // 床
        g.setColor(0,0,0);
        // The screen is split into a backdrop above row 84, the walkway from 85 to 179 where
        // depths 65 to 150 land, and a black panel from 180 down for text and status.
        g.fillRect(0,180,240,60);
        g.drawLine(0,84,239,84);
        g.setColor(230,230,230);
        g.fillRect(0,85,240,95);
        // 空
        g.setColor(100,100,250);
        g.fillRect(0,0,240,85);
        /* 道路 */
        if(stage==1){
            // Stage 1 changes its backdrop with the section and keeps the last scene from section
            // 5 on, which includes the boss fight.
            g.setColor(255,255,255);
            g.fillRect(0,90,getWidth(),4);
            /* 交差点シーン */
            if(section<=1){
                g.setColor(200,200,200);
                g.fillRect(0,30,160,55);
                g.setColor(200,100,100);
                g.fillRect(0,0,160,30);
                g.setColor(0,0,0);
                g.drawLine(53,30,53,84);
                g.drawLine(106,30,106,84);
                g.setColor(250,250,250);
                g.fillRect(160,0,80,85);
                g.setColor(0,0,0);
                g.drawLine(200,33,200,84);
                g.setColor(100,200,100);
                g.fillRect(160,0,240,34);
                // 自販機
                g.setColor(200,150,150);g.fillRect(170,58,13,23);
                g.fillRect(170,80,3,7);g.fillRect(180,80,3,7);
            }
            /* 住宅街シーン */
            if(section==2) {
                g.setColor(200,190,180);
                g.fillRect(0,28,100,57);
                g.setColor(200,150,150);
                g.fillRect(0,0,100,28);
                g.setColor(0,0,0);
                g.drawLine(30,28,30,84);
                g.setColor(255,255,255);
                g.fillRect(5,40,20,30);
                g.setColor(30,30,30);
                g.drawLine(100,0,100,84);
                g.setColor(190,190,190);
                g.fillRect(100,0,140,85);
                g.setColor(210,210,210);
                g.drawLine(100,33,239,33);
                g.setColor(160,160,160);g.fillRect(130,3,40,27);
                g.fillRect(180,3,40,27);
            }
            /* 商店街シーン */
            if(section==3) {
                g.setColor(150,140,130);
                g.fillRect(0,0,80,85);
                g.setColor(0,0,0);
                g.drawLine(0,25,80,25);
                g.setColor(30,30,30);
                g.drawLine(80,0,80,84);
                g.setColor(190,190,220);
                g.fillRect(80,0,160,85);
                g.setColor(170,170,190);
                g.fillRect(80,0, 160,30);
                g.setColor(230,250,250);
                g.fillRect(80,5,55,15); g.fillRect(185,5,55,15);
                g.setColor(0,0,0);
                g.drawLine(133,30,133,84);g.drawLine(186,30,186,84);
            }
            /* 神社シーン */
            if(section==4) {
                g.setColor(245,230,200);
                g.fillRect(0,0,240,85);
                g.setColor(230,190,150);
                g.fillRect(80,0,5,85);
                g.fillRect(235,0,5,85);
                g.setColor(95,190,170);
                g.fillRect(0,0,80,32);
                g.setColor(170,190,250);
                g.fillRect(5,32,70,53);
                g.setColor(0,0,0);
                for(i=34 ; i<85 ; i+=6) g.drawLine(5,i,74,i);
                g.setColor(240,80,110);
                g.fillRect(85,0, 155,28);
                g.setColor(180,180,240);
                g.fillRect(130,28, 65,57);
                g.setColor(0,0,0);
                g.drawLine(162,28,162,84);
            }
            /* 橋渡しシーン */
            if(section>=5) {
                g.setColor(150,170,200);
                g.fillRect(0,0,240,10);
                g.setColor(195,180,160);
                g.fillRect(0,10,240,65);
                g.setColor(170,190,220);
                g.fillRect(0,65,240,20);
                g.setColor(160,160,160);
                g.fillRect(0,75,50,10);
                g.setColor(170,170,170);
                g.fillRect(0,65,50,10);
                g.setColor(0,0,0);
                g.fillRect(0,20,30,45);
                g.fillRect(90,15,50,35);
                g.fillRect(180,15,50,35);
                g.setColor(255,210,190);
                g.fillRect(6,20,3,45);g.fillRect(0,18,30,2);
                g.fillRect(30,18,2,47);
                g.setColor(128,64,0);
                g.fillRect(35,3,2,62);g.fillRect(0,3,240,2);
                g.setColor(240,240,240);
                g.fillRect(70,45,50,30);
                // アメ
                g.setColor(150,150,200);
                g.fillRect(70,45,3,40);g.fillRect(117,45,3,40);
            }
        }
        // Stage 2 keeps one backdrop and adds props for some sections.
        if(stage==2){
            // 公園シーン
            g.setColor(250,200,110);
            g.fillRect(0,0,240,85);
            g.setColor(90,90,90);
            g.fillRect(0,45,240,2);
            g.fillRect(0,60,240,3);
            for(i=3 ; i<240 ; i+=21){
                g.drawLine(i,42,i-10,66);g.drawLine(i,43,i-9,66);
            }
            // 看板
            if(section<=1){
                g.setColor(230,230,230);g.fillRect(50,53,2,23);
                g.setColor(255,255,255);g.fillRect(45,48,10,15);
                g.setColor(0,0,0);
                g.drawLine(54,48,45,63);g.drawLine(53,48,44,63);
            }
            // 墓ひだり
            if(section==3){
                g.setColor(240,240,240);
                g.fillRect(150,50,2,26);g.fillRect(150,60,15,3);
                g.drawLine(150,57,162,50);g.drawLine(151,57,163,50);
                g.drawLine(152,57,164,50);
            }
            // ダブルキャラ敗北シーン
            if(section>=5) {
                g.setColor(150,170,200);
                g.fillRect(150,0,90,10);
                g.setColor(220,220,200);
                g.fillRect(150,10,90,75);
                g.fillRect(100,55,50,30);
                g.setColor(160,160,160);
                g.fillRect(90,65,10,10);
                g.fillRect(80,75,20,10);
                // 窓
                g.setColor(10,185,250);
                g.fillRect(170,20,25,30);
                g.fillRect(200,20,25,30);
                // 自販機
                g.setColor(240,240,240);
                g.fillRect(140,30,10,15);
                g.setColor(150,150,150);
                g.fillRect(140,30, 3,25);
            }
        }
        // Stages 3 and 4 share the same scenery; stage 4 only adds a red backdrop behind it.
        if(stage==3||stage==4){
            // クローン背景
            if(stage==4) {
                g.setColor(170,0,0);
                g.fillRect(0,0,240,85);
                g.setColor(200,40,10);
                g.fillRect(0,25,240,30);
                g.setColor(250,90,10);
                g.fillRect(0,55,240,30);
            }
            // 線路
            g.setColor(200,200,200);
            g.fillRect(0,68,getWidth(),3);
            for(i=20 ; i<240 ; i+=50){
                g.fillRect(i,65,3,20);
            }
            g.setColor(255,255,255);
            g.fillRect(0,105,240,4);
            // 踏み切り
            if(section==2) {
                g.setColor(100,100,100);
                g.fillRect(210,83,13,5);
                g.setColor(180,255,255);
                g.fillRect(215,43,2,41);
                g.fillRect(211,43,11,10);
                g.setColor(255,255,255);
                g.fillRect(211,57,11,17);
                g.setColor(255,100,100);
                g.fillRect(211,46,11,4);
            }
            // 茂み
            if(section==3) {
                g.setColor(60,120,60);
                g.fillRect(15,75,3,12);
                g.fillRect(51,75,3,12);
                g.fillRect(13,74,43,2);
                g.fillRect(18,71,5,4);g.fillRect(46,71,5,4);
                g.fillRect(13,63,43,8);
            }
        }
        
        // 敵ソート
        for(i=0 ; i<ENEMY_COUNT+1 ; i++)
        {
            // Ground shadows of all live sprites are drawn before any sprite, so sprites always
            // cover shadows. The same pass copies each slot's depth into the upper half of sort.
            if(state[i][3]!=0)g.drawImage(images[IM_SHADOW],pos[i][PS_X],240-pos[i][PS_Z]-3,Graphics.LEFT|Graphics.TOP);
            sort[i+ENEMY_COUNT+1]=pos[i][PS_Z];
        }
        // 影描画
        if(shadow[SR_STATE]!=SRS_HIDE)
        {
            // The helper's ground shadow uses the player's depth, since the helper has none of its
            // own.
            g.drawImage(images[IM_SHADOW],shadow[SR_X],240-pos[0][PS_Z]-3,Graphics.LEFT|Graphics.TOP);
        }
        for(i=0 ; i<ENEMY_COUNT+1 ; i++)
        {
            // Selection by depth: each pass finds the largest remaining depth in sort[6..11],
            // writes its slot number into sort[i] and marks the entry -1. Sprites further back
            // (larger Z, higher on screen) are drawn first and nearer ones cover them, and equal
            // depths keep slot order.
            int big=ENEMY_COUNT+1;
            for(j=ENEMY_COUNT+1 ; j<(ENEMY_COUNT+1)*2 ; j++)if(sort[j]>sort[big])big=j;
            sort[i]=big-(ENEMY_COUNT+1);
            sort[big]=-1;
        }
        // 敵描画
        for(i=0 ; i<ENEMY_COUNT+1 ; i++)
        {
            // Empty slots are skipped. The helper is drawn just before the player, taking the
            // player's place in the depth order, and switches between IM_SORA and the next image
            // as its timer changes parity.
            if(state[sort[i]][3]==0)continue;
            // 影描画
            if(shadow[SR_STATE]!=SRS_HIDE&&sort[i]==0)g.drawImage(images[IM_SORA+shadow[SR_TIMER]%2],shadow[SR_X],240-pos[0][PS_Z]-5-shadow[SR_Y]-9,Graphics.LEFT|Graphics.TOP);
            // Image is type plus frame; the top edge is 240 - Z - box height - Y, so the feet land
            // at 240 - Z - Y. The player walking at depth 90 on the ground draws images[7] with
            // its top at 240 - 90 - 41 = 109.
            g.drawImage(images[state[sort[i]][3]+state[sort[i]][2]],pos[sort[i]][PS_X],240-pos[sort[i]][PS_Z]-box[sort[i]][HA_H]-pos[sort[i]][PS_Y],Graphics.LEFT|Graphics.TOP);
        }
        // イベント表示
        if(subTimer>0)
        {
            Font.getDefaultFont();
            g.setColor(0,0,0);
            // A black copy 1 px right and down under the white text gives the banner a drop
            // shadow.
            g.drawString(txt[3],4,13,Graphics.BOTTOM|Graphics.LEFT);
            g.setColor(255,255,255);
            g.drawString(txt[3],3,12,Graphics.BOTTOM|Graphics.LEFT);
        }
        g.setColor(0,255,0);
        // The status panel is shown only in play; during scripts the same area shows the script
        // text instead.
        if(event==EVT_ON)
        {
            g.drawString("HP",10,198,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString("友達:"+kills+"人",10,210,Graphics.BOTTOM|Graphics.LEFT);
            // With no counted enemies left, the prompt blinks as the clock falls: on for 10 ticks,
            // off for 10.
            if(enemyCount==0&&(timer%20)>=10){
                g.setColor(255,50,50);
                g.drawString("Go--->",200,80,Graphics.BOTTOM|Graphics.LEFT);
            }
            g.setColor(255,255,255);
            // The clock is white, turns yellow below 600 ticks (one minute as shown) and red below
            // 300.
            if(timer<600)
            g.setColor(255,255,50);
            if(timer<300)
            g.setColor(255,50,50);
            // Same format as the banked score: 1630 ticks show as 2'43"00, and seconds below 10
            // get a leading 0.
            if((timer/10)%60>=10)
                g.drawString(""+timer/600+"'"+((timer/10)%60)+"\""+(timer%10)+"0",188,198,Graphics.BOTTOM|Graphics.LEFT);
            else
                g.drawString(""+timer/600+"'0"+((timer/10)%60)+"\""+(timer%10)+"0",188,198,Graphics.BOTTOM|Graphics.LEFT);
            g.setColor(50,50,255);
            // The HP bar's width is hp[0] in pixels, which is why healing is capped at 100.
            g.fillRect(34,186,hp[0],12);
        }
        else
        {
            // Event 319 blanks everything before the text is drawn, leaving the lines on black.
            if(event==319){
                g.setColor(0,0,0);
                g.fillRect(0,0,240,240);
            }
            g.setColor(255,255,255);
            // テキスト描画
            for(i=0 ; i<3 ; i++){
                // Script text uses txt[0] to txt[2] at 14 px spacing; txt[3] is kept for banners.
                g.drawString(txt[i],10,198+i*14,Graphics.BOTTOM|Graphics.LEFT);
            }
            // 次の画面へ
            if(event==999||event==315)
            {
                // Event 999 (skip pending) and event 315 black out everything, text included, for
                // the few ticks until their step fires.
                g.setColor(0,0,0);
                g.fillRect(0,0,240,240);
            }
            if(event==1000)
            {
                g.setColor(255,255,0);
                // The highlight frames the text line at row select: 186 + 14*select is the top of
                // the line whose bottom is 198 + 14*select.
                g.drawRect(10,186+14*select,210,13);
            }
        }
    }
}
