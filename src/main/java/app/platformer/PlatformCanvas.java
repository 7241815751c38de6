/*
 * Runs a side-scrolling platform game on a full-screen canvas. A thread started by the constructor
 * loops every 20 ms, drives a state machine held in gameState, updates enemies, the player and
 * bonus blocks while playing, and repaints the world, HUD and message overlays. Level geometry
 * comes from one binary resource per level and goes into int arrays that collision, drawing and
 * animation code scan in x order with early exits, so each list must be sorted by x. World y grows
 * upward and maps to screen y as cameraY+viewHeight+1-y, and the player's y is the bottom edge of
 * the sprite. Key events set held-direction flags or start a jump or a fireball, which the next
 * loop pass consumes; startLevel must be called before play begins.
 */
package app.platformer;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlatformCanvas extends FullCanvas implements Runnable
{
	/**
	 * The five tone sounds are built by loadSound, and each is played only when
	 * GameMidlet.canvas.settings[0] is true.
	 */
	private Sound levelEndSound;
	private Sound itemSound;
	private Sound fallSound;
	private Sound attackSound;
	private Sound gameOverSound;
	
	
	//Grafiksel burte
	public int screenWidth;						//Ekran genisligi
	public int screenHeight;					//Ekran yuksekligi
	private Image spriteSheet;					//Karakterlerin tum cercevelerini barindiran resim dosyasi
	private Image messageImage;					//Mesaj yazilarini barindiran resim dosyasi
	private Image bottomBar;					//Alt bar resim dosyasi
	private Image topBar;						//Ust bar resim dosyasi
	private Image endCapImage;					//Platform sonu resim dosyasi
	private Image stairStrip;					//Merdiven veya platform alti resim dosyasi (yatay halinde)
	private Image verticalStair;				//Merdiven resim dosyasi (dik halinde)
	private Image digitsImage;					//0-9 rakamlarini barindiran resim dosyasi
	private Image grassTile;					//Cimen resim dosyasi
	private Image groundStrip;					//Toprak
	private Image backgroundImage;				//Arka plan
	private Image palmImage;					//Palmiye agaci
	private Image blockSheet;					//Engel veya ustun elemanlarini barindiran resim dosyasi
	private Image fireImage;					//Ates topu
	private Image [] enemyFrames;				//Dushmanlarin tum cercevelerini barindiran resim dosyalari	
	private Thread gameThread;					//Oyun dongusu

	//Burte degiskenleri
	private final int stateIdle=0;                //Oyun durak halinde
	private final int statePlaying=1;             //Calisiyor
	private final int stateFalling=2;             //Karakter asagi dustu
	private final int stateGameOver=3;            //Ekranda Game Over yazisi gosterilir
	private final int stateLevelClear=4;          //Seviye tamamlandi
	private final int stateConfirmQuit=5;         //Cikis onayi soruluyor
	private final int statePaused=6;              //Duraklatildi
	private final int stateIntro=7;               //Seviye yukleniyor
	private final int stateGameComplete=8;        //Tum seviyeler tamamlandi
	
	/**
	 * Per-pass rise that moveUp applies during a jump, 55 pixels in total; jumpStep equal to
	 * jumpArc.length means no jump is in progress, and a jump starts by setting it to 0.
	 */
	private final int [] jumpArc={10,9,8,7,6,5,4,3,2,1};	//Zipla degerleri	
	private int jumpStep;                                   //Zipla adimi
	/**
	 * Downward speed while falling: applyGravity drops the player by it and then adds one, and
	 * resets it to 0 on landing, so a fall lasting n passes covers 0+1+...+(n-1) pixels.
	 */
	private int fallFrames;                                 //Dusme cercevesi

	//Oyun degiskenleri
	private int levelIndex=0;     //Seviye numarasi
	/**
	 * startLevel and advanceLevel set the intro state; run then moves intro to playing and playing
	 * to falling or level clear, and loseLife moves falling back to playing or on to game over;
	 * the two toggle methods switch to pause or the quit question and back.
	 */
	private int gameState=stateIdle;
	/**
	 * State restored when pause or the quit question is left.
	 */
	private int previousState;
	private boolean jumpQueued;
	private boolean hitFlag;     
	private boolean rightHeld;    //saga hareket ediliyor
	private boolean leftHeld;     //sola hareket ediliyor  
	private boolean jumpLeftHeld; //1 tusu basili, sola ziplayarak hareket ediliyor  
	private boolean jumpRightHeld;//3 tusu basili, saga ziplayarak hareket ediliyor
	private boolean painting;
	private boolean airborne=false;     //havada ziplama var
	private boolean safeSpot;	//guvenli bolge

	private Random random=new Random();
	private int score;
	/**
	 * Drawn in the HUD as a single digit cell.
	 */
	private int lives;
	private Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	/**
	 * Indexed by messageIndex and by drawWorld: 0 fall, 1 game over, 2 level clear, 3 pause, 4
	 * quit question, 5 game complete.
	 */
	private final String[] messages={"Oops!","Game Over","Level Completed!","Pause","Are you sure?","Game Completed!"};
	/**
	 * Counted down by 100 on each loop pass; while it is positive drawWorld shows the current
	 * message, and the timed states wait for it to reach 0, so overlayDuration 1500 lasts 15
	 * passes.
	 */
	private int overlayTimer=0;
	private int messageIndex=0;
	private final int overlayDuration=1500;
	private final int maxLives=3;
	private final int maxHits=3;
	/**
	 * Last animation step of a bonus block of non-zero type before it is removed.
	 */
	private final int frameLimit=5;	 
	
	/**
	 * 0 while moving right and 1 while moving left; it selects the sprite half (facing*3 or
	 * 6*facing) and the fireball direction.
	 */
	private int facing=0;                        //yonsel
	private int walkFrame=0;                     //yurume cercevesi
	private int spriteFrameWidth;                //sprite cerceve genisligi
	private int spriteFrameHeight;				 //sprite cerceve yuksekligi
	/**
	 * Index into the 6-column sprite sheet: column spriteFrame%6, row spriteFrame/6.
	 */
	private int spriteFrame=0;				     //sprite cercevesi
	/**
	 * Frame counter bumped once per playing pass and wrapped at 1000000; enemy patrol phases and
	 * fireball frames derive from it.
	 */
	private int tick=0;					         
	
	/**
	 * One entry per level, so its length sets the level count: advanceLevel treats the last index
	 * as the final level, and a level is cleared once playerX reaches
	 * levelLengths[levelIndex]+spriteFrameWidth/2.
	 */
	private int [] levelLengths={2400,2700,3000,3300,3600,3900,4200,4500,4800,5100};       //Seviye uzunluklari
	private int [][] groundBlocks=new int [0][];	//yer blogu uzunlugunu (x,y,width) belirler 
	private int [][] palms=new int [0][];			//palmiye agacini (x,y) belirler
	private int [][] platforms=new int [0][];		//platform uzunlugunu (x,y,width) belirler
	private int [][] stairs=new int [0][];	        //merdivenlerin uzunlugunu (x,y,height) belirler	
	private int [][] bonusBlocks=new int [0][];	    //bonus blocks = (x,y,hit animation number,type of block,item number)
	private int [][] enemies=new int [0][];			//enemies = (current x,current y,start x,walking range,type,death animation number,animation offset,speed,animation frame)


	private int playerX;								//Karakterin x koordinati
	/**
	 * World y of the sprite's bottom edge; once it drops below -spriteFrameHeight the player
	 * counts as fallen.
	 */
	private int playerY;								//Karakterin y koordinati
	/**
	 * Respawn point used by loseLife; applyGravity moves it to each landing made while safeSpot is
	 * true.
	 */
	private int checkpointY;							//Y noktasinin kontrolu
	private int checkpointX;							//X noktasinin kontrolu
	/**
	 * World x of the view's left edge, kept between 0 and the level length minus screenWidth.
	 */
	private int cameraX;								//Kamera X
	/**
	 * World y shown at the bottom of the view; it stays 0 until the player rises above
	 * viewHeight/2-spriteFrameHeight.
	 */
	private int cameraY;								//Kamera Y
	private int viewHeight;								//Gorulme yuksekligi
	private int groundStripWidth;						//Yer serit genisligi
	private int groundStripHeight;						//Yer serit yuksekligi
	private int grassWidth;								//Cimen genisligi
	private int grassHeight;							//Cimen yuksekligi
	private int palmWidth;								//Palmiye agcin genisligi
	private int palmHeight;								//Palmiye agacin yuksekligi
	private int[] enemyFrameWidths;						//Dushmanlarin cerceve genisligi
	private int[] enemyFrameHeights;					//Dushmanlarin cerceve yuksekligi
	/**
	 * Both this and endCapInset are half the end-cap image width: the left cap shows the image's
	 * left half and the right cap its right half.
	 */
	private int endCapHalfWidth;						//Platform sonu yari genisligi
	private int endCapInset;							//Platform sonu icerde alani
	private int endCapHeight;							//Platform sonu yuksekligi
	private int endCapHeightRaw;						//Platform sonu ham yuksekligi
	private int stairTileWidth;							//Merdiven genisligi
	private int stairTileHeight;						//Merdiven yuksegi
	private int stairStripWidth;						//Yatay merdiven seridi
	private int palmCount;								//Bulunan palmiye agac sayisi
	private int blockWidth;								//Blok genisligi
	private int blockHeight;							//Blok yuksekligi
	private int fireWidth;								//Ates genisligi
	private int fireHeight;								//Ates yuksekligi
	private int stairWidth;								//Merdivenin genisligi
	private int stairHeight;							//Merdivenin yuksekligi
	private int stairHeightCache;						//Onceden saklanan merdiven yuksekligi
	private int digitHeight;							//Rakam yuksekligi
	private int digitWidth;								//Rakam genisligi
	/**
	 * Set when a fireball is launched and fixed during its flight, while fireballX holds the
	 * flight offset from it.
	 */
	private int fireOriginX;							//Ates baslangic noktasi X 
	private int fireOriginY;							//Ates baslangic noktasi Y
	/**
	 * Signed offset from fireOriginX whose sign gives the direction; a fireball is in flight while
	 * it lies within plus or minus screenWidth/2, and it is set to screenWidth to mark none in
	 * flight.
	 */
	private int fireballX;								//Ates topu
	/**
	 * Horizontal speed in pixels per pass, kept within -6..6 by updatePlayer.
	 */
	private int velocityX;								//X`in hizi
	/**
	 * -1 when the player is not hit; from 0 upward it counts passes of the knock-back arc in run,
	 * and it goes back to -1 only in loseLife, startLevel and advanceLevel.
	 */
	private int hitAnimStep;							//Vurma efekti adimi
	private InputStream levelStream;					//Seviye giris akisi

	//Constructs the game panel in this method
	public PlatformCanvas()
	{
		
		
		// Reads the screen size, loads sounds and images with any failure swallowed, derives frame
		// sizes from fixed grid layouts and starts the game thread, which idles in stateIdle until
		// startLevel is called; if an image failed to load, the size calls below throw out of the
		// constructor.
		screenWidth=getWidth();
		screenHeight=getHeight();
		//Burasi bazi degiskenlerde array tanimlamak icin
		groundBlocks=new int [0][0];
		// Empty arrays let the update and draw loops run zero times before any level is loaded.
		palms=new int [0][0];
		platforms=new int [0][0];
		stairs=new int [0][0];
		bonusBlocks=new int [0][0];
		enemies=new int [0][0];
		
		
		
		try
		{
			// A failure on one path skips the remaining loads in this block and leaves those
			// sounds null.
			levelEndSound=loadSound("/ott/f.ott");
			itemSound=loadSound("/ott/c.ott");
			fallSound=loadSound("/ott/m.ott");
			attackSound=loadSound("/ott/s.ott");
			gameOverSound=loadSound("/ott/g.ott");
		}
		catch(Exception e){}
		
		//Burada grafiksel elemanlar yuklenir
		enemyFrames=new Image [3];
		// One sheet per enemy type 0..2, the type loadLevel picks at random for each enemy.
		enemyFrameWidths=new int [3];
		enemyFrameHeights=new int [3];
		try
		{
			messageImage=Image.createImage("/img/message.png");			
			spriteSheet=Image.createImage("/img/sprites.png");			
			bottomBar=Image.createImage("/img/bottom.png");				
			digitsImage=Image.createImage("/img/digits.png");
			topBar=Image.createImage("/img/top.png");
			verticalStair=Image.createImage("/img/stairv.png");
			palmImage=Image.createImage("/img/palm.png");
			blockSheet=Image.createImage("/img/stuff.png");
			fireImage=Image.createImage("/img/fire.png");
			
			enemyFrames[0]=Image.createImage("/img/a0.png");
			enemyFrames[1]=Image.createImage("/img/a1.png");
			enemyFrames[2]=Image.createImage("/img/a2.png");		
			endCapImage=Image.createImage("/img/slr.png");
		}
		catch(Exception e){}
		
		
		//Platform degerlerine ulasilir
		endCapHalfWidth=endCapImage.getWidth()/2;
		endCapInset=endCapImage.getWidth()/2;
		endCapHeight=endCapImage.getHeight();
		endCapHeightRaw=endCapImage.getHeight();
		
		//Spritenin cercevesine ulasilir
		spriteFrameWidth=spriteSheet.getWidth()/6;
		// The sheet is 6 columns by 3 rows plus 8 pixel rows that are not part of the frame
		// height; drawPlayer's taller clip and 4-pixel shift for frames 10, 11, 16 and 17 rely on
		// them.
		spriteFrameHeight=(spriteSheet.getHeight()-8)/3;
		
		//Dusman cerceveside olculur
		enemyFrameWidths[0]=enemyFrames[0].getWidth()/3;
		// Each enemy sheet is 3 columns by 4 rows: walking frames use rows 0 and 1 and death
		// frames rows 2 and 3.
		enemyFrameHeights[0]=enemyFrames[0].getHeight()/4;
		
		enemyFrameWidths[1]=enemyFrames[1].getWidth()/3;
		enemyFrameHeights[1]=enemyFrames[1].getHeight()/4;
		
		enemyFrameWidths[2]=enemyFrames[2].getWidth()/3;
		enemyFrameHeights[2]=enemyFrames[2].getHeight()/4;
		
		//Ates cerceveleri
		fireWidth=fireImage.getWidth()/3;
		// Three fireball frames side by side, cycled by tick%3 in drawWorld.
		fireHeight=fireImage.getHeight();
		
		//Palmiye agacinin genisligi
		palmWidth=palmImage.getWidth();
		palmHeight=palmImage.getHeight();
		
		
		
		//Rakam genisligi
		digitWidth=digitsImage.getWidth()/10;
		// Ten digits side by side; digit d is shown by shifting the image d widths left under a
		// one-digit clip.
		digitHeight=digitsImage.getHeight();
		
		//Engel boyutlari bulunur
		blockWidth=blockSheet.getWidth()/6;
		// A 6 by 6 grid in which the column is an animation step and the row is a block type or
		// item number.
		blockHeight=blockSheet.getHeight()/6;	
		
		//Merdiven boyutuna ulasilir
		stairWidth=verticalStair.getWidth();
		stairHeight=verticalStair.getHeight();
		
		//Gorunum yuksekligine ulasilir
		viewHeight=(screenHeight);
		
		//Oyun dongusu baslatilir
		gameThread=new Thread(this);
		// The thread starts at once, and run loops with no exit.
		gameThread.start();
	}
	
	//Ses yukler
	public Sound loadSound(String path) throws Exception
	{
		// Opens the resource twice: the first read into a 100-byte buffer yields a byte count, and
		// the second read fills an array of exactly that count, which becomes the tone data; a
		// missing resource or failed read throws to the caller.
		byte [] temp=new byte[100];
		InputStream soundStream=getClass().getResourceAsStream(path);
		int length=soundStream.read(temp);
		soundStream.close();
		soundStream=getClass().getResourceAsStream(path);
		temp=new byte[length];
		soundStream.read(temp);
		soundStream.close();
		return new Sound(temp,Sound.FORMAT_TONE);
	}
	
	/**
	 * Reads the file /l/l<levelIndex> in a fixed section order (ground blocks, palms, platforms,
	 * stairs, bonus blocks, enemies), each section led by a 16-bit count; an exception stops
	 * parsing at that point and is swallowed.
	 */
	public void loadLevel()
	{
		
		for(int i=0;i<groundBlocks.length;i++) //Dizi degikenlere ulasilir
		{
			groundBlocks=new int [0][0];
			palms=new int [0][0];
			platforms=new int [0][0];
			stairs=new int [0][0];
			bonusBlocks=new int [0][0];
			enemies=new int [0][0];		
		}
		
		try
		{
			// Seviye degerleri yuklenir
			levelStream=getClass().getResourceAsStream("/l/l"+levelIndex);
			
			// Ground blocks contains the x, y, and width
			int count=readShort();
			// Each row holds x, the y of the top surface, and the width.
			groundBlocks=new int [count][3];
			for(int i=0;i<count;i++)
			{
				groundBlocks[i][0]=readShort();
				groundBlocks[i][1]=readShort();
				groundBlocks[i][2]=readShort();
			}
			
			// Palmiye agaclarinin koordinatlari
			count=readShort();
			palms=new int [count][2];
			for(int i=0;i<count;i++)
			{
				palms[i][0]=readShort();
				palms[i][1]=readShort();
			}
			
			// Platformlarin degerleri bulunur
			count=readShort();
			platforms=new int [count][3];
			for(int i=0;i<count;i++)
			{
				platforms[i][0]=readShort();
				platforms[i][1]=readShort();
				platforms[i][2]=readShort();
			}
			
			// Merdivenlerin koordinatlari
			count=readShort();
			// Each row holds x, bottom y and height; the top at y+height is where applyGravity
			// lets the player land.
			stairs=new int [count][3];
			for(int i=0;i<count;i++)
			{
				stairs[i][0]=readShort();
				stairs[i][1]=readShort();
				stairs[i][2]=readShort();
			}
			
			// Engeller
			count=readShort();
			bonusBlocks=new int [count][];
			for(int i=0;i<count;i++)
			{
				int x=readShort();
				int y=readShort();
				// One byte packs the block: the low nibble is the block type and the high nibble
				// is an item number kept only for type 0, so 0x30 gives type 0 with item 3 and a
				// five-element row, while 0x02 gives type 2 with a four-element row.
				int type=levelStream.read();
				if(type%16==0)
					bonusBlocks[i]=new int [5];
				else
					bonusBlocks[i]=new int [4];
				bonusBlocks[i][0]=x;
				bonusBlocks[i][1]=y;
				// Hit state 0 means untouched.
				bonusBlocks[i][2]=0;
				bonusBlocks[i][3]=type%16;
				if(type%16==0)
					bonusBlocks[i][4]=type/16;
			}
			
			// Dushmanlar
			count=readShort();
			// Each enemy record is four shorts (current x, y, start x, walking range) followed by
			// three bytes.
			enemies=new int [count][9];
			for(int i=0;i<count;i++)
			{
				enemies[i][0]=readShort();
				enemies[i][1]=readShort();
				enemies[i][2]=readShort();
				enemies[i][3]=readShort();
				// This byte's low nibble goes into the state slot but is cleared to 0 after
				// parsing, and the type in slot 4 comes from randomInt(3) rather than from the
				// file.
				int temp=levelStream.read();
				enemies[i][4]=randomInt(3);
				enemies[i][5]=temp%16;
				enemies[i][6]=levelStream.read();
				// The last byte packs speed in the high nibble and a starting frame in the low
				// nibble, so 0x32 gives speed 3 and frame 2.
				temp=levelStream.read();
				enemies[i][7]=temp/16;
				enemies[i][8]=temp%16;
			}
			levelStream.close();
		}
		catch(Exception e){}
		// Resetting here leaves every block untouched and every enemy alive, whatever the file
		// held.
		for(int i=0;i<bonusBlocks.length;i++)
			bonusBlocks[i][2]=0;
		for(int i=0;i<enemies.length;i++)
			enemies[i][5]=0;
	}
	
	/**
	 * Big-endian unsigned 16-bit read: the bytes 0x01 then 0x2C give 256+44=300.
	 */
	public int readShort() throws Exception
	{
		int highByte=levelStream.read();
		int lowByte=levelStream.read();
		return (highByte*256)+lowByte;
	}
	
	//Zemin ve merdiven seritlerini olusturur
	public void buildTiles()
	{
		// Builds two cached strips so drawWorld can cover long spans with few drawImage calls:
		// groundStrip, four ground tiles wide with a grass row on top, and stairStrip, ten stair
		// tiles wide.
		Image ground=null;
		try
		{
			ground=Image.createImage("/img/ground.png");
			grassTile=Image.createImage("/img/green.png");
		}
		catch(Exception e){}
		
		grassWidth=grassTile.getWidth();
		grassHeight=grassTile.getHeight();
		
		groundStripWidth=(ground.getWidth()*4);
		// The height covers the whole view plus the grass row, so one strip reaches the view
		// bottom from any ground surface inside the view.
		groundStripHeight=viewHeight+1+grassHeight;
				
		// The ground image is created once and redrawn for each level, so it keeps the size from
		// the first call.
		if(groundStrip==null)
			groundStrip=Image.createImage(groundStripWidth,groundStripHeight);	
		Graphics strip=groundStrip.getGraphics();
		for(int i=0;i<4;i++)
			strip.drawImage(grassTile,i*grassWidth,0,Graphics.LEFT|Graphics.TOP);
		// Ground tiles are drawn in half-tile rows, each clipped to one half-tile; on odd levels
		// the image moves up half a tile, so every row shows the tile's lower half instead of its
		// upper half.
		for(int i=0;i<groundStripHeight/(ground.getHeight()/2)+1;i++)
			for(int j=0;j<4;j++)
			{
				strip.setClip(
					j*ground.getWidth(),
					grassHeight+i*(ground.getHeight()/2),
					ground.getWidth(),
					ground.getHeight()/2
				);
				strip.drawImage(
					ground,
					j*ground.getWidth(),
					grassHeight+i*(ground.getHeight()/2)-((levelIndex%2)*(ground.getHeight()/2)),
					Graphics.LEFT|Graphics.TOP
				);
			}
		// The grass image is dropped after building, and its size stays in grassWidth and
		// grassHeight for drawWorld.
		grassTile=null;
		ground=null;
		strip=null;
		
		
		Image stair=null;
		
		try
		{
			stair=Image.createImage("/img/stair.png");	
		}
		catch(Exception e){}
		
		stairTileWidth=stair.getWidth();
		stairTileHeight=stair.getHeight();		
		stairStripWidth=stairTileWidth*10;
		
		// Unlike groundStrip, this strip is reallocated on every call.
		stairStrip=Image.createImage(stairStripWidth,stairTileHeight);
		Graphics stripGraphics=stairStrip.getGraphics();
		for(int i=0;i<10;i++)
		{
			stripGraphics.drawImage(stair,i*stairTileWidth,0,Graphics.LEFT|Graphics.TOP);
		}
		stair=null;
		stripGraphics=null;
	}		
	
	/**
	 * Copies stairHeight into stairHeightCache.
	 */
	public void saveStairHeight()
	{
		stairHeightCache=stairHeight;
	}
	
	
	//Verilen seviyeyi yeni oyun olarak baslatir
	public void startLevel(int level)
	{
		// Starts a new game at the given level: score and lives are reset, then the same per-level
		// reset as in advanceLevel runs.
		score=0;
		
		// With maxLives 3 this is 4: loseLife respawns the player after the first three losses and
		// ends the game on the fourth.
		lives=maxLives+1;
			
		levelIndex=level;
		loadLevel();
		loadBackground();

		velocityX=0;
		jumpRightHeld=false;
		jumpLeftHeld=false;
		leftHeld=false;
		rightHeld=false;
		hitFlag=false;
		jumpQueued=false;
		spriteFrame=0;
		airborne=false;
		overlayTimer=0;
		jumpStep=jumpArc.length;
		cameraX=0;
		playerX=10;
		checkpointX=playerX;
		// The player spawns at x 10 on the surface of the first ground block, and that spot
		// becomes the first checkpoint.
		playerY=groundBlocks[0][1];
		checkpointY=playerY;
		// Vertical camera rule shared with run and updatePlayer: the feet stay about
		// spriteFrameHeight below the view's middle and the camera does not go below 0; with
		// viewHeight 200 and spriteFrameHeight 20, playerY 150 gives cameraY 70 and playerY 60
		// gives 0.
		if(playerY<viewHeight/2-spriteFrameHeight)
			cameraY=0; 
		else
			cameraY=playerY-viewHeight/2+spriteFrameHeight;
		// screenWidth lies outside the flight window of plus or minus screenWidth/2, so no
		// fireball is in flight.
		fireballX=screenWidth;
		palmCount=palms.length;			
		// buildTiles must run after levelIndex is set, because the ground pattern depends on its
		// parity.
		buildTiles();
		hitAnimStep=-1;
		
		// The intro shows "Level n" for overlayDuration before run switches to play.
		gameState=stateIntro;
		overlayTimer=overlayDuration;
	}
	
	//Sonraki seviyeye gecer, son seviyeyse oyun tamamlanir
	public void advanceLevel()
	{
		// On the last index the completion message is shown, and run then saves the score and
		// returns to the menu once it expires; otherwise the next level loads with the same reset
		// as startLevel, but score and lives are kept.
		if(levelIndex==levelLengths.length-1)
		{	
			gameState=stateGameComplete;
			messageIndex=5;
			overlayTimer=overlayDuration;
			repaint();
			serviceRepaints();
			
		}
		else
		{
			levelIndex++;
			loadLevel();
			loadBackground();

			velocityX=0;
			jumpRightHeld=false;
			jumpLeftHeld=false;
			leftHeld=false;
			rightHeld=false;
			hitFlag=false;
			jumpQueued=false;
			spriteFrame=0;
			airborne=false;
			overlayTimer=0;
			jumpStep=jumpArc.length;
			cameraX=0;
			playerX=10;
			checkpointX=playerX;
			playerY=groundBlocks[0][1];
			checkpointY=playerY;
			if(playerY<viewHeight/2-spriteFrameHeight)
				cameraY=0; 
			else
				cameraY=playerY-viewHeight/2+spriteFrameHeight;
			fireballX=screenWidth;
			palmCount=palms.length;			
			buildTiles();
			hitAnimStep=-1;
			
			gameState=stateIntro;
			overlayTimer=overlayDuration;
		}
	}
	
	/**
	 * Backgrounds cycle through three images by levelIndex%3; a failed load leaves backgroundImage
	 * null and drawWorld skips it.
	 */
	private void loadBackground()
	{
		backgroundImage=null;
		try
		{
			backgroundImage=Image.createImage(
				"/img/back"+
				(levelIndex%3)+
				".png"
			);
		}
		catch(Exception e){}
	}
	
	//Oyun dongusu
	public void run()
	{
		// Each pass handles at most one state branch, then counts the overlay down and sleeps 20
		// ms; the idle, paused and quit-question states match no branch, so the world stays
		// frozen, and an exception in a pass is swallowed and the loop goes on.
		for(;;)
		{
			try
			{
				// The timed states move on only once their overlay reaches 0: level clear loads
				// the next level, game complete and game over save the score and show the menu,
				// and a fall costs a life.
				if(gameState==stateLevelClear && overlayTimer<=0)
				{
					advanceLevel();
				}
				else if(gameState==stateGameComplete && overlayTimer<=0)
				{
					gameState=stateIdle;
					GameMidlet.canvas.saveScore(score,levelIndex);
					GameMidlet.canvas.showMenu();
				}
				else if(gameState==stateGameOver && overlayTimer<=0)
				{
					gameState=stateIdle;
					GameMidlet.canvas.saveScore(score,levelIndex);
					GameMidlet.canvas.showMenu();
				}
				else if(gameState==stateFalling && overlayTimer<=0)
				{
					loseLife();
				}
				else if(gameState==stateIntro)
				{
					// The intro repaints on every pass while its overlay counts down.
					if(overlayTimer<=0) gameState=statePlaying;
					else
					{
						repaint();
						serviceRepaints();
					}
				}				
				else if(gameState==statePlaying)
				{					
					tick=(tick+1)%1000000;
					// This check comes before the updates, so the rest of the pass still runs and
					// repaints after the state turns to falling.
					if(playerY<-spriteFrameHeight) // Karakter ekranin altina dustu
					{
						gameState=stateFalling;
						messageIndex=0;
						overlayTimer=overlayDuration;
						try
						{
							if(GameMidlet.canvas.settings[0])
								fallSound.play(1);
							if(GameMidlet.canvas.settings[1]) //Titresim de eklenir
								DeviceControl.startVibra(50,700);
						}
						catch(Exception e){}
					}
					updateEnemies();  //Dusmanlar guncellenir
					// While hitAnimStep is -1 the player moves normally; otherwise a knock-back
					// arc replaces input, jumping and gravity.
					if(hitAnimStep==-1)
					{
						updatePlayer();
					}
					else 
					{
						// The player moves up by 6-hitAnimStep each pass, rising 6,5,...,1,
						// stopping at step 6 and then sinking faster and faster until the fall
						// check above takes over.
						playerY+=6-hitAnimStep;
						// Steps 0 and 1 show the standing frame, steps 2 to 7 show hurt frames 6,
						// 7 and 8 (plus 6 when facing left), and later steps show frame 9 or 15.
						if(hitAnimStep/2==0)
							spriteFrame=(facing*3);
						else if(hitAnimStep/2<4)
							spriteFrame=6+6*facing+hitAnimStep/2-1;
						else
							spriteFrame=6+6*facing+3;
						hitAnimStep++;
						
						if(playerY<viewHeight/2-spriteFrameHeight)
							cameraY=0;
						else
							cameraY=playerY-viewHeight/2+spriteFrameHeight;
					}
					// Blocks update after the player, so the head-bump and touch tests use this
					// pass's position.
					updateBlocks();
					// Once within half a screen of the end, updatePlayer walks the player right on
					// its own until it passes this goal.
					if(playerX>=levelLengths[levelIndex]+spriteFrameWidth/2) //Seviyeyi tamamladin mi?
					{
						overlayTimer=overlayDuration;	
						messageIndex=2;
						gameState=stateLevelClear;
						try
						{
							if(GameMidlet.canvas.settings[0])
							{
								levelEndSound.play(1);	
							}
						}
						catch(Exception e){}
					}
					repaint();
					serviceRepaints();
				}
				// The countdown runs in every state, pause included.
				if(overlayTimer>0) 
				{
					overlayTimer-=100;
				}
				Thread.sleep(20);
			}
			catch(Exception e){}
		}
	}	
	
	/**
	 * Maps a random int into 0..interval-1 by its absolute value; interval must be positive.
	 */
	public int randomInt(int interval)
	{
		return Math.abs(random.nextInt())%interval;
	}

	/**
	 * Called only from run, once the fall overlay has expired.
	 */
	public void loseLife()
	{
		lives--;
		// With lives left the player respawns at the checkpoint with inputs, speed, hit state and
		// overlay cleared, and play resumes at once, the camera catching up on the next
		// updatePlayer; otherwise the game-over message stays for three overlay durations (45
		// passes) before run goes back to the menu.
		if(lives>0)
		{
			airborne=false;
			overlayTimer=0;
			playerY=checkpointY;
			playerX=checkpointX;
			jumpRightHeld=false;
			jumpLeftHeld=false;
			hitFlag=false;
			rightHeld=false;
			leftHeld=false;
			jumpQueued=false;
			velocityX=0;
			hitAnimStep=-1;
			gameState=statePlaying;
		}
		else
		{
			messageIndex=1;	
			overlayTimer=overlayDuration*3;
			gameState=stateGameOver;
			repaint();
			serviceRepaints();
			try
			{
				if(GameMidlet.canvas.settings[0])
					gameOverSound.play(1);
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Centres the message panel image and draws centred black text on it: the one-based "Level n"
	 * during the intro, otherwise messages[index].
	 */
	public void drawOverlay(Graphics g,int index)
	{
		g.drawImage(
			messageImage,
			(screenWidth-messageImage.getWidth())/2,
			(screenHeight-messageImage.getHeight())/2,
			Graphics.TOP|Graphics.LEFT
		);
		g.setFont(font);
		g.setColor(0); //Siyahdir siyah 

		if(gameState==stateIntro)
		{
			String text="Level "+Integer.toString(levelIndex+1);
			g.drawString
			(
				text,
				(screenWidth-font.stringWidth(text))/2,
				(screenHeight-font.getHeight())/2,
				Graphics.TOP|Graphics.LEFT
			);
		}
		else
			g.drawString(
				messages[index],
				(screenWidth-font.stringWidth(messages[index]))/2,
				(screenHeight-font.getHeight())/2,
				Graphics.TOP|Graphics.LEFT
			);
	}
	
	//Karakterin cercevelerini gosterir 
	public void drawPlayer(Graphics g)
	{
		// Frames 10, 11, 16 and 17 (jumping and airborne, both facings) get a clip 4 pixels
		// taller, reaching 2 above and 2 below; for 16 and 17 in row 2 the source moves 4 more
		// pixels up to step over the extra rows counted in the constructor.
		if(
			spriteFrame==10 ||
			spriteFrame==11 ||
			spriteFrame==16 ||
			spriteFrame==17
		)
		{
			g.setClip(
				playerX-cameraX-spriteFrameWidth/2,
				cameraY+viewHeight+1-playerY-spriteFrameHeight-2,
				spriteFrameWidth,
				spriteFrameHeight+4
			);
			g.drawImage(
				spriteSheet,
				playerX-cameraX-spriteFrameWidth/2-spriteFrameWidth*(spriteFrame%6),
				cameraY+viewHeight+1-playerY-spriteFrameHeight-2-spriteFrameHeight*(spriteFrame/6)-4*(spriteFrame/12),
				Graphics.LEFT|Graphics.TOP
			);
		}
		else
		{
			// Other frames use a clip of exactly one frame, centred on playerX with its bottom at
			// the feet.
			g.setClip(
				playerX-cameraX-spriteFrameWidth/2,
				cameraY+viewHeight+1-playerY-spriteFrameHeight,
				spriteFrameWidth,
				spriteFrameHeight
			);
			g.drawImage(
				spriteSheet,
				playerX-cameraX-spriteFrameWidth/2-spriteFrameWidth*(spriteFrame%6),
				cameraY+viewHeight+1-playerY-spriteFrameHeight-spriteFrameHeight*(spriteFrame/6),
				Graphics.LEFT|Graphics.TOP
			);
		}
		// The clip is reset so the HUD drawn afterwards is not cut.
		g.setClip(0,0,screenWidth,screenHeight);
	}



	/**
	 * Raises the player by step unless the head (playerY+spriteFrameHeight-1) would cross the
	 * underside of a platform spanning playerX; then the head is placed exactly at that underside
	 * and jumpStep is set so the increment in updatePlayer ends the jump. With an underside at
	 * 100, spriteFrameHeight 20 and playerY 78, the head at 97 plus step 5 reaches 102, so playerY
	 * becomes 81 and the head sits at 100.
	 */
	public void moveUp(int step)
	{
		int index=0;
		boolean inside=false;
		for(;(index<platforms.length&&platforms[index][0]<playerX+spriteFrameWidth/2);)
		{
			if
			(
				platforms[index][0]+platforms[index][2]>playerX &&
				platforms[index][0]<=playerX &&
				playerY+spriteFrameHeight-1<platforms[index][1] &&
				playerY+spriteFrameHeight-1+step>=platforms[index][1]
			)
			{		
				inside=true;
				// If we've hit a block, there's no point in continuing
				break;
			}
			index++;
		}
		if(inside)
		{
			playerY=platforms[index][1]-spriteFrameHeight+1;
			jumpStep=jumpArc.length-1;
		}
		else
		{
			playerY+=step;
		}
	}
		
	//Yercekimini uygular
	public void applyGravity()
	{	                                                     
		// Finds the highest surface the feet crossed in this pass's fall window, from playerY down
		// to playerY-fallFrames, among platform tops (y+stairTileHeight), stair tops (y+height)
		// and ground tops (y), with -1 meaning none; with fallFrames 3, playerY 52 and a ground
		// top at 50, 52>=50 and 49<=50, so the player lands at 50.
		int highestGround=-1;	
		int index=0;
		while(index<platforms.length)
		{
			if(platforms[index][0]>=playerX+spriteFrameWidth/2)
				break;
			if(platforms[index][0]+platforms[index][2]>playerX && //Karakter platformun ustunde mi?
				platforms[index][0]<=playerX	
			)
			{
				if(
					playerY>=platforms[index][1]+stairTileHeight &&
					playerY-fallFrames<=platforms[index][1]+stairTileHeight
				)
				{
					if(highestGround<platforms[index][1]+stairTileHeight)
						highestGround=platforms[index][1]+stairTileHeight;
				}
			}
			index++;
		}
		for(index=0;index<stairs.length;index++)
		{
			if(stairs[index][0]>=playerX+spriteFrameWidth/2)
				break;
			// Stairs accept feet up to a third of a sprite width past either side, wider than
			// their drawn width.
			if(stairs[index][0]+stairWidth+spriteFrameWidth/3>playerX && // Karakter merdivenin ustunde mi?
				stairs[index][0]-spriteFrameWidth/3<=playerX
			)
			{
				if(
					playerY>=stairs[index][1]+stairs[index][2] &&
					playerY-fallFrames<=stairs[index][1]+stairs[index][2]
				)
				{
					if(highestGround<stairs[index][1]+stairs[index][2])
						highestGround=stairs[index][1]+stairs[index][2];
				}
			}
		}
		for(index=0;index<groundBlocks.length;index++)
		{
			if(groundBlocks[index][0]>=playerX+spriteFrameWidth/2)
				break;
			if(groundBlocks[index][0]+groundBlocks[index][2]>playerX && // Player is above some ground
				groundBlocks[index][0]<=playerX
			)
			{
				if(
					playerY>=groundBlocks[index][1] &&
					playerY-fallFrames<=groundBlocks[index][1]
				)
				{
					if(highestGround<groundBlocks[index][1])
						highestGround=groundBlocks[index][1];
				}
			}
		}
		// The result is used only when no jump is in progress, since during a jump only moveUp
		// moves the player vertically; with no surface the player drops by fallFrames, which then
		// grows.
		if(jumpStep>=jumpArc.length)
		{
			if(highestGround==-1)
			{
				playerY-=fallFrames;
				airborne=true;
				fallFrames++;
			}
			else
			{
				// Landing snaps the feet to the surface; with fallFrames back at 0, the next
				// window is the single value playerY, which keeps a standing player on the same
				// surface.
				playerY=highestGround;
				if(safeSpot)
				{
					checkpointY=highestGround;
					checkpointX=playerX;
				}
				airborne=false;
				fallFrames=0;
			}
		}
	}
	
	public void updateEnemies()
	{
		// safeSpot starts true and is cleared by any live enemy whose patrol span from start x to
		// start x plus range contains playerX, which stops applyGravity from moving the
		// checkpoint.
		safeSpot=true;
		for(int i=0;i<enemies.length;i++)
		{
			// State slot 5 is -1 for removed, 0 for alive, and 1..6 for the death animation,
			// counted up once per pass before removal.
			if(enemies[i][5]==-1)
				continue;

			else if(enemies[i][5]==0)
			{
				// Karakterin guvenligini kontrol eder
				if(enemies[i][2]<=playerX && playerX<=enemies[i][2]+enemies[i][3])
					safeSpot=false;
				
				// Dusman atese carpiyor mu kontrolu
				if(
					fireballX>-screenWidth/2 && fireballX<screenWidth/2 &&
					fireOriginX+fireballX<enemies[i][0]+enemyFrameWidths[enemies[i][4]] &&
					fireOriginX+fireballX+fireWidth>enemies[i][0] &&
					fireOriginY<enemies[i][1]+enemyFrameHeights[enemies[i][4]] &&
					fireOriginY+fireHeight>enemies[i][1]
				)
				{
					// The shot enemy dies for 10 points and the fireball is reset to screenWidth,
					// so later enemies in this loop fail the in-flight test and one shot kills one
					// enemy.
					enemies[i][5]=1; //Ates edince olum degeri verilir
					score+=10;
					fireballX=screenWidth;
				}
				//Dusmana degen karakterin vurulma animasyonu baslar
				else if(hitAnimStep==-1 && 
						playerX-spriteFrameWidth/2<enemies[i][0]+enemyFrameWidths[enemies[i][4]]&&
						playerX+spriteFrameWidth/2>enemies[i][0] &&
						playerY<enemies[i][1]+enemyFrameHeights[enemies[i][4]]&&
						playerY+spriteFrameHeight>enemies[i][1]
						)
				{
					// Touching a live enemy that was not shot starts the knock-back, and a
					// knock-back already running is not restarted.
					hitAnimStep=0;
				}
				// With n=range/speed the patrol cycle lasts 4n+1 ticks and slot 6 offsets the
				// phase; phases up to 2n walk right by speed every two ticks and the rest walk
				// back, so range 60 and speed 3 give n=20 and a cycle of 81, with phase 40 at
				// start+60 and phase 60 at start+3*(40-30)=start+30; slot 7 must be non-zero
				// because it divides.
				int animationTick=(tick+enemies[i][6])%(4*((enemies[i][3])/enemies[i][7])+1);
				// The frame sequence over every 4 ticks is 0,1,0,2 for type 0 and 0,1,2,1 for type
				// 1, while type 2 cycles 0,1,2.
				if(enemies[i][4]==0)
				{
					enemies[i][8]=((animationTick%4)!=3)?animationTick%2:2; 
				}
				else if(enemies[i][4]==1)
				{
					enemies[i][8]=(animationTick%4)!=3?animationTick%4:1;
				}
				else
					enemies[i][8]=animationTick%3;
				if(animationTick/2<=enemies[i][3]/enemies[i][7])
				{
					enemies[i][0]=enemies[i][2]+enemies[i][7]*(animationTick/2);
					// Adding 3 selects sheet row 1 while walking right, and walking back uses row
					// 0.
					enemies[i][8]+=3;
				}
				else
				{
					enemies[i][0]=enemies     [i][2]+enemies[i][7]*((2*(enemies[i][3]/enemies[i][7]))-(animationTick/2));               
				}
			}
			else if(enemies[i][5]<6)
				enemies[i][5]++;
			else
				enemies[i][5]=-1;
		}
	}
	
	/**
	 * Advances each bonus block's hit state in slot 2, where -1 means gone, and applies its
	 * effect; type-0 blocks release an item when bumped from below, and other types act on
	 * contact.
	 */
	public void updateBlocks()
	{
		for(int i=0;i<bonusBlocks.length;i++)
		{
			if(bonusBlocks[i][2]==-1)
				continue;
			if(bonusBlocks[i][3]==0)
			{
				// A type-0 block waits for a head bump: the equality matches the position moveUp
				// gives the player under a platform whose underside is at the block's y, together
				// with some horizontal overlap.
				if(bonusBlocks[i][2]==0)
				{
					// Oyuncu kafasiyla vurmasiya burada karar verilir
					if(
						playerY==bonusBlocks[i][1]-spriteFrameHeight+1 &&
						playerX+spriteFrameWidth/2>=bonusBlocks[i][0] &&
						bonusBlocks[i][0]+blockWidth>=playerX-spriteFrameWidth/2
					)
					{
						// The state then counts up by one per pass, up to blockHeight, while the
						// item rises out of the block.
						bonusBlocks[i][2]=1;
					}
				}
				else if(bonusBlocks[i][2]<blockHeight)
					bonusBlocks[i][2]++;
				else if(bonusBlocks[i][2]==blockHeight)
				{
					// The risen item waits one block height above the block until the player's box
					// touches it: item 2 starts the knock-back, item 1 gives 11 points, items
					// above 2 give 25, and items other than 2 play the item sound; after that the
					// state runs through blockHeight+1..blockHeight+3 for the vanishing animation
					// and then becomes -1.
					if(
						playerY+spriteFrameHeight>=bonusBlocks[i][1]+blockHeight &&
						bonusBlocks[i][1]+blockHeight*2>=playerY &&
						playerX+spriteFrameWidth/2>=bonusBlocks[i][0] &&
						bonusBlocks[i][0]+blockWidth>=playerX-spriteFrameWidth/2
					)
					{
						if(bonusBlocks[i][4]==2)
							hitAnimStep=0;
						else
						{
							if(bonusBlocks[i][4]==1)
								score+=11;
							else if(bonusBlocks[i][4]>2)
								score+=25;
							try
							{
								if(GameMidlet.canvas.settings[0])
									itemSound.play(1);
							}
							catch(Exception e){}
						}
						bonusBlocks[i][2]=blockHeight+1;
					}
				}
				else if(bonusBlocks[i][2]<blockHeight+3)
					bonusBlocks[i][2]++;
				else
					bonusBlocks[i][2]=-1;
			}
			else
			{
				// Other types react to the first overlap from any side, with effects keyed on the
				// type (2 hurts, 1 gives 11, above 2 gives 25); steps 1 to frameLimit then animate
				// and the block is removed.
				if(bonusBlocks[i][2]==0)
				{
					// Oyuncu yandan vurduyu zaman burada kontrol edilir
					if(
						playerY+spriteFrameHeight>=bonusBlocks[i][1]&&
						bonusBlocks[i][1]+blockHeight>=playerY &&
						playerX+spriteFrameWidth/2>=bonusBlocks[i][0] &&
						bonusBlocks[i][0]+blockWidth>=playerX-spriteFrameWidth/2
					)
					{
						if(bonusBlocks[i][3]==2)
							hitAnimStep=0;
						else
						{
							if(bonusBlocks[i][3]==1)
								score+=11;
							else if(bonusBlocks[i][3]>2)
								score+=25;
							try
							{
								if(GameMidlet.canvas.settings[0])
									itemSound.play(1);
							}
							catch(Exception e){}
						}
						bonusBlocks[i][2]=1;
					}
				}
				else if(bonusBlocks[i][2]>0)
				{
					if(bonusBlocks[i][2]!=frameLimit)
						bonusBlocks[i][2]++;
					else
						bonusBlocks[i][2]=-1;
				}
			}
		}
	}
	
	/**
	 * One player step per pass: adjust the speed from held keys, face the direction of motion,
	 * move unless a stair side blocks, place the camera, apply one jump step, apply gravity and
	 * pick the sprite frame.
	 */
	public void updatePlayer()
	{
		// A held direction adds 1 per pass up to 6, and with no key in a direction the speed
		// decays by 1 toward 0; holding both sides cancels out, since right adds 1 and left takes
		// 1 in the same pass, and the jump-left and jump-right keys count as direction keys.
		if(playerX<levelLengths[levelIndex]-screenWidth/2)
		{
			if(!rightHeld&&!jumpRightHeld) //Saga basilmiyorsa hiz yavaslar
			{
				if(velocityX>0&&!leftHeld&&!jumpLeftHeld)
					velocityX--;
			}
			else if(velocityX<6)
				velocityX++;
			
			if(!leftHeld&&!jumpLeftHeld) //Sola basilmiyorsa hiz yavaslar
			{
				if(velocityX<0&&!rightHeld&&!jumpRightHeld)
					velocityX++;
			}
			else if(velocityX>-6)
				velocityX--;
		}
		else	// Seviye sonunda karakter kendiliginden saga yurur
		{
			// Within half a screen of the level end the direction keys are ignored and the player
			// speeds up to 5 to the right.
			if(velocityX<5)
				velocityX++;
		}
		if(velocityX<0)
			facing=1;
		else if(velocityX>0)
			facing=0;
			
		boolean blocked=false;
		for(int i=0;i<stairs.length;i++)
		{
			// Stairs act as walls: when the sprite overlaps a stair vertically and this pass's
			// move would carry its leading edge into the stair from the near side, the player is
			// pinned against that side and the move is cancelled; the scan ends at the first stair
			// beyond the new right edge.
			if(stairs[i][0]>=playerX+velocityX+spriteFrameWidth/2)
				break;
			// Dikey merdiven yolunu yan kisminin kontrol edilmesi
			if(playerY<stairs[i][1]+stairs[i][2] && stairs[i][1]<playerY+spriteFrameHeight)
			{
				if(velocityX>0)
				{
					if(
						playerX+spriteFrameWidth/2<=stairs[i][0]+stairWidth/2 &&
						stairs[i][0]<=playerX+velocityX+spriteFrameWidth/2
					)
					{
						blocked=true;
						playerX=stairs[i][0]-spriteFrameWidth/2;
					}
				}
				else if(velocityX<0)
				{
					if(
						playerX-spriteFrameWidth/2>=stairs[i][0]+stairWidth/2 &&
						stairs[i][0]+stairWidth-1>=playerX+velocityX-spriteFrameWidth/2
					)
					{
						blocked=true;
						playerX=stairs[i][0]+stairWidth-1+spriteFrameWidth/2;
					}
				}
			}
		}
		
		if(!blocked)
			playerX+=velocityX;
		
		//Kamera en saga goturulmemesi gerek
		if(playerX<screenWidth/2)		
			cameraX=0;
		else
			cameraX=playerX-screenWidth/2;
	
		// Keeps the view inside the level's right end, so length 2400 and screenWidth 128 cap
		// cameraX at 2272.
		if(cameraX+screenWidth>levelLengths[levelIndex])
			cameraX=levelLengths[levelIndex]-screenWidth;
			
		// The jump step comes before gravity, so on the last step jumpStep already equals the
		// array length and applyGravity takes over in the same pass.
		if(jumpStep<jumpArc.length)
		{
			moveUp(jumpArc[jumpStep]);
			jumpStep++;
		}
		
		applyGravity();
		
		//Kamera karakteri takip eder
		if(playerY<viewHeight/2-spriteFrameHeight)		
			cameraY=0; //Scroll area
		else
			cameraY=playerY-viewHeight/2+spriteFrameHeight;
		
		
		//Karakterin cercevelerine ulasilir
		spriteFrame=facing*3;
		// Walking cycles walkFrame through 0..3, adding 0,1,0,2 to the facing's first frame; a
		// jump in progress overrides this with frame 10 (16 facing left), and falling overrides it
		// with 11 (17).
		if(velocityX!=0)
		{
			walkFrame=(walkFrame+1)%4;
			if(walkFrame<3)
			{
				spriteFrame+=(walkFrame%2);
			}
			else if(walkFrame==3)
			{
				spriteFrame+=2;
			}
		}
		if(jumpStep<jumpArc.length)
		{
			spriteFrame=10+(6*facing);
		}
		else if(airborne)
		{
			spriteFrame=11+(6*facing);
		}
	}
	
	/**
	 * Paints one frame back to front: parallax background, palms, ground, platforms, stairs, bonus
	 * blocks, enemies, fireball, player, HUD, overlays and bottom bar; each list loop stops at the
	 * first entry starting beyond the right edge of the screen.
	 */
	private void drawWorld(Graphics g)
	{
		g.setClip(0,0,screenWidth,screenHeight);
		
		if(backgroundImage!=null)
		{
			// The background scrolls at half the camera speed, and two copies one screen width
			// apart cover the wrap, so cameraX 300 with screenWidth 128 gives offsets -22 and 106.
			g.drawImage(
				backgroundImage,
				-((cameraX/2)%screenWidth),
				0,
				Graphics.LEFT|Graphics.TOP
			);
			g.drawImage(
				backgroundImage,
				screenWidth-((cameraX/2)%screenWidth),
				0,
				Graphics.LEFT|Graphics.TOP
			);
		}
		
		// Bu dongu palmiye agaclarini ekranda cizdirir
		for(int i=0;(i<palmCount && palms[i][0]-palmWidth/2<(2*cameraX/3)+screenWidth);i++)
		{
			// Palms scroll at two thirds of the camera speed on both axes and are drawn centred on
			// their x, with their top edge at their y.
			if(
				palms[i][0]+(palmWidth/2)>(2*cameraX/3)
			)
			{
				
				g.drawImage(
					palmImage,
					palms[i][0]-(palmWidth/2)-(2*cameraX/3),
					(2*cameraY/3)+viewHeight-palms[i][1]+1,
					Graphics.LEFT|Graphics.TOP
				);
			
			}
		}
			for(int i=0,j;(i<groundBlocks.length && groundBlocks[i][0]<cameraX+screenWidth);i++)
		{
			// A block is drawn only if it reaches into the view horizontally and its top is above
			// the view bottom.
			if(groundBlocks[i][0]+groundBlocks[i][2]>cameraX && groundBlocks[i][1]>cameraY)
			{
				// Tiles the ground strip across the block in groundStripWidth steps, clipped to
				// the block so the last tile is cut at its right end; when the block starts left
				// of the screen, the clip starts at 0 and is narrowed to match.
				for(j=groundBlocks[i][0];(j<groundBlocks[i][0]+groundBlocks[i][2] && j<cameraX+screenWidth);j+=groundStripWidth)
				{
					if(j+groundStripWidth>cameraX)
					{
						// Toprak ve cimeni cizer
						if(groundBlocks[i][0]-cameraX<0)
							g.setClip(
								0,
								cameraY+viewHeight-groundBlocks[i][1]+1,
								(groundBlocks[i][2]+groundBlocks[i][0]-cameraX),
								groundBlocks[i][1]
							);
						else
							g.setClip(
								groundBlocks[i][0]-cameraX,
								cameraY+viewHeight-groundBlocks[i][1]+1-grassHeight,
								groundBlocks[i][2],
								groundBlocks[i][1]
							);
						g.drawImage(
							groundStrip,
							j-cameraX,
							cameraY+viewHeight-groundBlocks[i][1]+1,
							Graphics.TOP|Graphics.LEFT
						);
					}
				}
					// Toprak ve cimeni cizer
				if(
					cameraY+viewHeight-groundBlocks[i][1]+1+groundStrip.getHeight()<screenHeight
				)
				{
					// When the first strip ends above the screen bottom, a second row is drawn
					// under it, moved up by grassHeight with the clip starting below the first
					// row, so its grass row stays hidden and the ground continues.
					for(j=groundBlocks[i][0];(j<groundBlocks[i][0]+groundBlocks[i][2] && j<cameraX+screenWidth);j+=groundStripWidth)
					{
						if(j+groundStripWidth>cameraX)
						{
							if(groundBlocks[i][0]-cameraX<0)
								g.setClip(
									0,
									cameraY+viewHeight-groundBlocks[i][1]+1+groundStrip.getHeight(),
									(groundBlocks[i][2]+groundBlocks[i][0]-cameraX),
									groundBlocks[i][1]
								);
							else
								g.setClip(
									groundBlocks[i][0]-cameraX,
									cameraY+viewHeight-groundBlocks[i][1]+1+groundStrip.getHeight(),
									groundBlocks[i][2],
									groundBlocks[i][1]
								);
							g.drawImage(
								groundStrip,
								j-cameraX,
								cameraY+viewHeight-groundBlocks[i][1]+1-grassHeight+groundStrip.getHeight(),
								Graphics.TOP|Graphics.LEFT
							);
						}
					}
				}
			}
		}
		
		g.setClip(0,0,screenWidth,screenHeight);
		
		
		//Platformlari cizer
		for(int i=0,k;(i<platforms.length && platforms[i][0]<cameraX+screenWidth);i++)
		{
			if(
				platforms[i][0]+platforms[i][2]>cameraX &&
				platforms[i][1]+stairTileHeight-1>=cameraY &&
				// Only render if the platform will appear on screen
				platforms[i][1]<=cameraY+viewHeight
			)
			{
				// A platform is drawn in three pieces on one screen row: the end cap's left half,
				// copies of stairStrip tiled between the caps, and the end cap's right half flush
				// with the platform's right edge.
				k=platforms[i][0];
				// draw left endcap
				g.setClip(
					k-cameraX,
					cameraY+viewHeight-platforms[i][1]-stairTileHeight+1,
					endCapHalfWidth,
					stairTileHeight
				);
				if(k+endCapHalfWidth>cameraX)
				{
					g.drawImage(
						endCapImage,
						k-cameraX,
						cameraY+viewHeight-platforms[i][1]-stairTileHeight+1,
						Graphics.TOP|Graphics.LEFT
					);
				}
				// Duz elemanlarin platform genisligini cizdirir
				g.setClip(
					k-cameraX,
					cameraY+viewHeight-platforms[i][1]-stairTileHeight+1,
					platforms[i][2]-endCapInset,
					stairTileHeight
				);
				for(k=platforms[i][0]+endCapHalfWidth;(k<platforms[i][0]+platforms[i][2]-endCapInset && k<cameraX+screenWidth);k+=stairStripWidth)
				{
					if(k+stairStripWidth>cameraX)
					{
						g.drawImage(
							stairStrip,
							k-cameraX,
							cameraY+viewHeight-platforms[i][1]-stairTileHeight+1,
							Graphics.TOP|Graphics.LEFT
						);
					}
				}
				if((platforms[i][0]+platforms[i][2]-endCapInset-cameraX)<screenWidth)
				{
					// Sag uc cizimi
					 
					g.setClip(
						platforms[i][0]-cameraX,
						cameraY+viewHeight-platforms[i][1]-stairTileHeight+1,
						platforms[i][2],
						stairTileHeight
					);
					// Drawing at right-2*endCapInset places the image's right half over the last
					// endCapInset pixels, and the clip to the platform hides the part beyond its
					// edge.
					g.drawImage(
						endCapImage,
						platforms[i][0]+platforms[i][2]-2*endCapInset-cameraX,
						cameraY+viewHeight-platforms[i][1]-stairTileHeight+1,
						Graphics.TOP|Graphics.LEFT
					);
				}
			}
		}
		
		//Merdivenleri cizdirir
		for(int i=0;(i<stairs.length && stairs[i][0]<cameraX+screenWidth);i++)
		{
			if
			(
				stairs[i][0]+stairWidth>cameraX &&
				stairs[i][1]+stairs[i][2]-1>=cameraY &&
				stairs[i][1]<=cameraY+viewHeight
			)
			{
				// The stair image is clipped to the stair's height, so only its top stairs[i][2]
				// pixels show.
				g.setClip(
					stairs[i][0]-cameraX,
					cameraY+viewHeight-stairs[i][1]-stairs[i][2]+1,
					stairWidth,
					stairs[i][2]
				);
				g.drawImage(
					verticalStair,
					stairs[i][0]-cameraX,
					cameraY+viewHeight-stairs[i][1]-stairs[i][2]+1,
					Graphics.TOP|Graphics.LEFT
				);
			}
		}
		
		for(int i=0;(i<bonusBlocks.length && bonusBlocks[i][0]<cameraX+screenWidth);i++)
		{
			if(bonusBlocks[i][2]==-1) //Yok olan bloklar atlanir
				continue;
			if(bonusBlocks[i][0]+blockWidth>cameraX)
			{
				// A type-0 block follows its hit state: untouched it shows the block frame; while
				// rising the block slides down by the state inside its clip and the item row (row
				// equal to the item number) shows above it, state pixels tall; after that the item
				// moves up 3 pixels per state step.
				if(bonusBlocks[i][3]==0)
				{
					if(bonusBlocks[i][2]==0)
					{
						if(
							bonusBlocks[i][1]+blockHeight>cameraY &&
							bonusBlocks[i][1]<=cameraY+viewHeight
						)
						{
							g.setClip(
								bonusBlocks[i][0]-cameraX,
								cameraY+viewHeight-bonusBlocks[i][1]+1-blockHeight,
								blockWidth,
								blockHeight
							);
							g.drawImage(
								blockSheet,
								bonusBlocks[i][0]-cameraX,
								cameraY+viewHeight-bonusBlocks[i][1]+1-blockHeight,
								Graphics.TOP|Graphics.LEFT
							);
						}
					}
					else if(bonusBlocks[i][2]<blockHeight) 
					{
						if(
							bonusBlocks[i][1]+blockHeight>cameraY &&
							bonusBlocks[i][1]<=cameraY+viewHeight
						)
						{
							g.setClip(
								bonusBlocks[i][0]-cameraX,
								cameraY+viewHeight-bonusBlocks[i][1]+1-blockHeight,
								blockWidth,
								blockHeight
							);
							g.drawImage(
								blockSheet,
								bonusBlocks[i][0]-cameraX,
								cameraY+viewHeight-bonusBlocks[i][1]+1-blockHeight+bonusBlocks[i][2],
								Graphics.TOP|Graphics.LEFT
							);
						}
						if(
							bonusBlocks[i][1]+blockHeight*2>cameraY &&
							bonusBlocks[i][1]+blockHeight<=cameraY+viewHeight
						)
						{
							g.setClip(
								bonusBlocks[i][0]-cameraX,
								cameraY+viewHeight-bonusBlocks[i][1]+1-blockHeight-bonusBlocks[i][2],
								blockWidth,
								bonusBlocks[i][2]
							);
							g.drawImage(
								blockSheet,
								bonusBlocks[i][0]-cameraX,
								cameraY+viewHeight-bonusBlocks[i][1]+1-blockHeight-blockHeight*bonusBlocks[i][4]-bonusBlocks[i][2],
								Graphics.TOP|Graphics.LEFT
							);
						}
					}
					else
					{
						if(
							bonusBlocks[i][1]+3*(bonusBlocks[i][2]-(blockHeight))+2*blockHeight-1>=cameraY &&
							bonusBlocks[i][1]+3*(bonusBlocks[i][2]-(blockHeight))+blockHeight<=cameraY+viewHeight+1
						)
						{
							g.setClip(
								bonusBlocks[i][0]-cameraX,
								cameraY+viewHeight-bonusBlocks[i][1]+1-3*(bonusBlocks[i][2]-(blockHeight))-2*blockHeight,
								blockWidth,
								blockHeight
							);
							g.drawImage(
								blockSheet,
								bonusBlocks[i][0]-cameraX-blockWidth*(bonusBlocks[i][2]-blockWidth),
								cameraY+viewHeight-bonusBlocks[i][1]+1-3*(bonusBlocks[i][2]-(blockHeight))-2*blockHeight-blockHeight*bonusBlocks[i][4],
								Graphics.TOP|Graphics.LEFT
							);
						}
					}
				}
				else //Animasyon kareleri
				{
					// Other types rise 4 pixels per animation step, using column equal to the step
					// and row equal to the type.
					if(
						bonusBlocks[i][1]+4*bonusBlocks[i][2]+blockHeight-1>=cameraY &&
						bonusBlocks[i][1]+3*bonusBlocks[i][2]<=cameraY+viewHeight+1
					)
					{
						g.setClip(
							bonusBlocks[i][0]-cameraX,
							cameraY+viewHeight-bonusBlocks[i][1]+1-4*bonusBlocks[i][2]-blockHeight,
							blockWidth,
							blockHeight
						);
						g.drawImage(
							blockSheet,
							bonusBlocks[i][0]-cameraX-blockWidth*bonusBlocks[i][2],
							cameraY+viewHeight-bonusBlocks[i][1]+1-4*bonusBlocks[i][2]-blockHeight-blockHeight*bonusBlocks[i][3],
							Graphics.TOP|Graphics.LEFT
						);
					}
				}
			}
		}
		
		// The early exit tests the patrol start x, not the current x.
		for(int i=0;(i<enemies.length && enemies[i][2]<cameraX+screenWidth);i++)
		{
			if(enemies[i][5]==-1)
				continue;
			if(
				enemies[i][0]+enemyFrameWidths[enemies[i][4]]>cameraX &&
				enemies[i][1]+enemyFrameHeights[enemies[i][4]]>cameraY &&
				enemies[i][1]<=cameraY+viewHeight
			)
			{
				g.setClip(
					enemies[i][0]-cameraX,
					cameraY+viewHeight-enemies[i][1]-enemyFrameHeights[enemies[i][4]],
					enemyFrameWidths[enemies[i][4]],
					enemyFrameHeights[enemies[i][4]]
				);
				// A live enemy uses column frame%3 and row frame/3; a dying one uses column
				// (state-1)/2, so states 1 to 6 show columns 0,0,1,1,2,2, in row 2 or 3 by its
				// walking row.
				if(enemies[i][5]==0)
				{					
					g.drawImage(
						enemyFrames[enemies[i][4]],
						enemies[i][0]-cameraX-enemyFrameWidths[enemies[i][4]]*(enemies[i][8]%3),
						cameraY+viewHeight-enemies[i][1]-enemyFrameHeights[enemies[i][4]]-enemyFrameHeights[enemies[i][4]]*(enemies[i][8]/3),
						Graphics.TOP|Graphics.LEFT
					);
				}
				else //Olum animasyonunu cizer
				{
					
					g.drawImage(
						enemyFrames[enemies[i][4]],
						enemies[i][0]-cameraX-enemyFrameWidths[enemies[i][4]]*((enemies[i][5]-1)/2),
						cameraY+viewHeight-enemies[i][1]-enemyFrameHeights[enemies[i][4]]-enemyFrameHeights[enemies[i][4]]*2-enemyFrameHeights[enemies[i][4]]*(enemies[i][8]/3),
						Graphics.TOP|Graphics.LEFT
					);
				}
			}
		}
		
		// The fireball moves 6 pixels away from the player each time this draw step runs, so its
		// speed follows the paint rate; once its offset leaves plus or minus screenWidth/2 it is
		// no longer drawn and a new one can be fired.
		if(fireballX>=-screenWidth/2 && fireballX<=screenWidth/2)
		{
			g.setClip(
				fireOriginX+fireballX-cameraX,
				viewHeight+cameraY-fireOriginY-fireHeight+1,
				fireWidth,
				fireHeight
			);
			g.drawImage(
				fireImage,
				fireOriginX+fireballX-cameraX-fireWidth*(tick%3),
				viewHeight+cameraY-fireOriginY-fireHeight+1,
				Graphics.TOP|Graphics.LEFT
			);
			
			if(fireballX<0)
				fireballX-=6;
			else
				fireballX+=6;
		}
		
		drawPlayer(g);
		
		// HUD layout: the lives digit sits at x 25 and the score digits start at x 58.
		g.drawImage(topBar,10,0,Graphics.TOP|Graphics.LEFT);
		
		g.setClip(25,0,digitWidth,digitHeight);
		g.drawImage(
			digitsImage,
			25-lives*digitWidth,
			0,
			Graphics.TOP|Graphics.LEFT
		);
		
		// Score digits run from the thousands down, skipping leading zeros but always printing the
		// units, so 305 prints 3, 0 and 5 in three digit cells.
		int place=1000;
		int x=58;
		
		while(place>0)
		{
			if(score>=place||place==1)
			{
				g.setClip(x,0,digitWidth,digitHeight);
				
				g.drawImage(
					digitsImage,
					x-(score/place%10)*digitWidth,
					0,
					Graphics.TOP|Graphics.LEFT
				);
				x+=digitWidth;
			}
			place/=10;
		}
		
		g.setClip(0,0,screenWidth,screenHeight);
		// The timed message overlay is drawn whenever overlayTimer is positive, whatever the
		// state.
		if(overlayTimer>0)
			drawOverlay(g,messageIndex);
		// Both branches clip to the lowest bottomBar.getHeight()/2 pixels of the screen; the quit
		// question places the image at that clip and so shows its top half, while other states
		// place it a full image height up and show its bottom half.
		if(gameState==stateConfirmQuit)
		{
			drawOverlay(g,4);
			g.setClip(0,screenHeight-bottomBar.getHeight()/2,screenWidth,bottomBar.getHeight()/2);
			
			g.drawImage(
				bottomBar,
				0,
				screenHeight-bottomBar.getHeight()/2,
				Graphics.TOP|
				Graphics.LEFT
			);
		}
		else
		{
			if(gameState==statePaused)
				drawOverlay(g,3);

			g.setClip(0,screenHeight-bottomBar.getHeight()/2,screenWidth,bottomBar.getHeight()/2);
		
			g.drawImage(
				bottomBar,
				0,
				screenHeight-bottomBar.getHeight(),
				Graphics.TOP|
				Graphics.LEFT
			);
		}
	}
	
	public void redraw(Graphics g)
	{
		paint(g);
	}	
	
	/**
	 * Every repaint redraws the whole world through drawWorld.
	 */
	public void paint(Graphics g)
	{
		painting=false;					
		drawWorld(g);					
		painting=true;
	}
	
	/**
	 * Turns the quit question on or off; from idle nothing changes except a repaint.
	 */
	public void toggleConfirmQuit()
	{
		if(gameState==stateConfirmQuit)
		{
			gameState=previousState;
		}
		else if(gameState!=stateIdle)
		{
			// The pause state is never saved as previousState, so leaving the question always returns
			// to a real game state.
			if(gameState!=statePaused)		
				previousState=gameState;		
			gameState=stateConfirmQuit;
		}
		repaint();
		serviceRepaints();
		
	}
	
	/**
	 * From pause the saved state returns, and from idle only a repaint happens.
	 */
	public void togglePause()
	{
		// The left soft key on "Are you sure?" ends the game and saves the score. Elsewhere it
		// toggles the pause state.
		if(gameState==stateConfirmQuit)
		{
			gameState=stateIdle;
			GameMidlet.canvas.saveScore(score,levelIndex);
			GameMidlet.canvas.showMenu();
		}
		else if(gameState==statePaused)
		{
			gameState=previousState;
		}
		else if(gameState!=stateIdle)
		{
			previousState=gameState;
			gameState=statePaused;
		}
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Codes -6 and -7 go to pause and quit handling except during the intro; other keys map to
	 * game actions, with number keys 2, 4, 6, 8 and 5 forced to up, left, right, down and fire,
	 * and 1 and 3 forced into the default branch for diagonal jumps.
	 */
	protected void keyPressed(int code)
	{
		if(gameState!=stateIntro)
		{
			if(code==-6)
			{
				togglePause();
				return;
			}
			else if(code==-7)
			{
				toggleConfirmQuit();
				return;
			}
		}
		int game=-1;
		try
		{
			// getGameAction may throw for a code with no mapping, which leaves game at -1.
			game=getGameAction(code);
		}
		catch(Exception e){}
		
		//Sayi tuslari yon tuslarina esitlenir
		if(code==Canvas.KEY_NUM2)
			game=Canvas.UP;
		if(code==Canvas.KEY_NUM4)
			game=Canvas.LEFT;
		if(code==Canvas.KEY_NUM6)
			game=Canvas.RIGHT;
		if(code==Canvas.KEY_NUM8)
			game=Canvas.DOWN;
		if(code==Canvas.KEY_NUM5)
			game=Canvas.FIRE;
		if(code==Canvas.KEY_NUM1||code==Canvas.KEY_NUM3)
			game=-1;		
			
		switch(game)
			{		
				case Canvas.UP:
				
				// A jump starts only while playing, on the ground and with no jump in progress.
				if(gameState==statePlaying&&!airborne&&jumpStep==jumpArc.length)
				{
					jumpStep=0;
				}
				break;
				case Canvas.LEFT:
				leftHeld=true;
				break;
				case Canvas.RIGHT:
				rightHeld=true;
				break;	
				case Canvas.FIRE:
				// Only one fireball flies at a time; it starts half a sprite width ahead of the
				// player's centre in the facing direction, at the sprite's mid-height.
				if(fireballX<-screenWidth/2 || fireballX>screenWidth/2)
				{
					fireOriginX=playerX;
					if(facing==0)
						fireballX=spriteFrameWidth/2;
					else
						fireballX=-spriteFrameWidth/2;
					fireOriginY=playerY+spriteFrameHeight/2-fireHeight/2;
					try
					{
						if(GameMidlet.canvas.settings[0])
							attackSound.play(1);
					}
					catch(Exception e){}
				}
				break;
				default:
				// Down and other unmatched actions fall through to this inner switch, which acts
				// only on keys 1 and 3.
				switch(code)
				{
					case Canvas.KEY_NUM1:
					if(gameState==statePlaying&&!airborne&&jumpStep==jumpArc.length)
					{
						jumpStep=0;
					}
					jumpLeftHeld=true;
					break;
					case Canvas.KEY_NUM3:
					if(gameState==statePlaying&&!airborne&&jumpStep==jumpArc.length)
					{
						jumpStep=0;
					}
					jumpRightHeld=true;
					break;
				}
				break;
			}
	}
	
	/**
	 * Releasing a key clears only the held-direction flags; up and fire do nothing on release
	 * because the jump and the fireball are triggered on press.
	 */
	protected void keyReleased(int code)
	{
		int game=-1;
		try
		{
			game=getGameAction(code);
		}
		catch(Exception e){}
		
		//Sayi tuslari yon tuslarina esitlenir
		if(code==Canvas.KEY_NUM2)
			game=Canvas.UP;
		if(code==Canvas.KEY_NUM4)
			game=Canvas.LEFT;
		if(code==Canvas.KEY_NUM6)
			game=Canvas.RIGHT;
		if(code==Canvas.KEY_NUM8)
			game=Canvas.DOWN;
		if(code==Canvas.KEY_NUM5)
			game=Canvas.FIRE;
		switch(game)
		{		
			case Canvas.LEFT:
			leftHeld=false;
			break;
			case Canvas.RIGHT:
			rightHeld=false;
			break;	
			default:
			switch(code)
			{
				case Canvas.KEY_NUM1:
				jumpLeftHeld=false;
				break;
				case Canvas.KEY_NUM3:
				jumpRightHeld=false;
				break;
			}
			break;
		}
	}
}
