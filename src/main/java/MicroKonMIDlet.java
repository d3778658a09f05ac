/*
 * Runs the knight's-tour game: it shows a start form, builds the canvas and its menus on first
 * start, and routes every command. Game state lives in public statics shared with the canvas and
 * sprite. InGame steers the canvas thread: 0 reads keys, 1 idles, 2 runs the demo, and a negative
 * value counts down. Doska holds the board cells, and GameType and SkinNum pick the map and
 * images. Both settings are read from a record store at start and written back on destroy.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MicroKonMIDlet extends MIDlet implements CommandListener {

public static String VerID="Ход конем. v1.21";
public MicroKonCanvas mMicroKonCanvas;
private Command MenuCommand = new Command("Меню", Command.SCREEN, 25);
private Command ExitCommand = new Command("Выход", Command.EXIT, 0);
private Command BackCommand = new Command("Назад",Command.BACK, 1);
private Command StartCommand = new Command("Начать",Command.BACK, 1);
private Command OkCommand = new Command("OK",Command.OK, 2);
public static int InGame=0;
public static int OutGame=0;




/**
 * Eight board shapes, indexed by GameType in the same order as the shape menu. On a new game,
 * cells with a value below 3 become open, and each group of 8 values becomes one screen column.
 */
public static int[][] map = {
		{1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1},				//Solid Full-Board
			
		{1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		2,1,2,5,5,1,2,1,
		1,2,1,5,5,2,1,2,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1},				// black-square
			
		{5,5,5,5,5,5,5,5,
		5,1,2,1,2,1,2,5,
		5,2,1,2,1,2,1,5,
		5,1,2,1,2,1,2,5,
		5,2,1,2,1,2,1,5,
		5,1,2,1,2,1,2,5,
		5,2,1,2,1,2,1,5,
		5,5,5,5,5,5,5,5},				// mini 6x6
			
		{5,5,1,2,1,2,5,5,
		5,5,2,1,2,1,5,5,
		1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1,
		5,5,1,2,1,2,5,5,
		5,5,2,1,2,1,5,5},				// cross
			
		{5,5,5,5,5,5,5,5,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		5,5,5,5,5,5,5,5},				// trubka 6x8
			
		{1,2,1,5,5,5,5,2,
		2,1,2,1,2,1,2,5,
		1,2,1,2,1,2,1,5,
		2,1,2,1,2,1,2,5,
		1,2,1,2,1,2,1,5,
		2,1,2,1,2,1,2,5,
		1,2,1,2,1,2,1,5,
		2,1,2,5,5,5,5,1},				// Glass
			
		{5,5,5,5,5,5,5,5,
		5,5,5,5,5,5,5,5,
		5,5,1,2,1,2,1,2,
		5,5,2,1,2,1,2,1,
		5,5,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1,
		1,2,1,2,1,2,1,2,
		2,1,2,1,2,1,2,1},				// Bukva G 
			
		{5,5,5,5,1,2,1,2,
		5,1,2,1,2,1,2,1,
		5,2,1,2,1,2,1,2,
		5,1,2,5,2,1,2,1,
		1,2,1,2,5,2,1,5,
		2,1,2,1,2,1,2,5,
		1,2,1,2,1,2,1,5,
		2,1,2,1,5,5,5,5}};				// Arrows

/**
 * Indexed [column][row] from 1 to 8; index 0 is never used. 0 marks an open cell, 5 a cell outside
 * the shape, and 2 is set on the start cell by FistPos.
 */
public static int[][] Doska = new int[9][9];


	Form main;
	RecordStore store;
  	List list 	 = new List("Меню",Choice.IMPLICIT);	
	List GTlist  = new List("Форма доски",Choice.EXCLUSIVE);
	List VVlist  = new List("Выбор шкурки",Choice.EXCLUSIVE);
	public static int Proideno=0;

	static Image logoImage;
	public static int GameType=0;
	public static int SkinNum=0;



static {         
	try {
		logoImage = Image.createImage("/logo.png");        
	}                catch (java.io.IOException err) {}         
	} 

public void startApp() {
	main = new Form(VerID);
	
	main.append(new ImageItem(null , logoImage ,ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER , ""));
	main.addCommand(StartCommand);
	main.addCommand(ExitCommand);
	main.setCommandListener(this);

	// store stays null until the first load, so the settings are read only once even if startApp
	// runs again after a pause.
	if (store == null) LoadSettings();	
	Display display = Display.getDisplay(this);
	display.setCurrent(main);
	}

public void pauseApp() { }

public void destroyApp(boolean unconditional) {
	if (mMicroKonCanvas != null) {
		mMicroKonCanvas.stop();
		}
	CloseSaveStore();	
	}

private void LoadSettings() {
    try {
	byte[] stt = new byte[2];
	stt[0] = 0;
	stt[1] = 0;
        try {
		// Opening without create throws RecordStoreNotFoundException on the first run. That branch
		// creates the store with a zero record, which becomes record 1, so both settings stay 0.
		// Any other failure is swallowed and the defaults are kept.
		store = RecordStore.openRecordStore("mukon.cfg", false);
		store.getRecord(1, stt, 0);
		GameType=stt[0];
		SkinNum=stt[1];
	} catch (RecordStoreNotFoundException x) {
		store = RecordStore.openRecordStore("mukon.cfg", true);
		store.addRecord(stt, 0, stt.length);
		}
	} catch (Exception x) {
	}
    }

private void  CloseSaveStore() {
	if (store != null) {
	  try {
	    byte[] cData = new byte[2];
	    cData[0] = (byte) GameType;
	    cData[1] = (byte) SkinNum;
	    // Both values are below 8, so the byte casts keep them. Record 1 exists because
	    // LoadSettings either found it or created it.
	    store.setRecord(1, cData, 0, cData.length);
	    store.closeRecordStore();
	  } catch (Exception x) {
	      }
	}
}




public static void FistPos(){
do {
	// The start column comes from the clock: at 1003 ms, 1003 % 8 = 3, so X = 4. Y is also reduced
	// mod 8 plus 1, so both coordinates fall in 1..8.
	MicroKonSprite.oldKX = (int) (System.currentTimeMillis() % 8) + 1;
	MicroKonSprite.posKX = MicroKonSprite.oldKX;
	MicroKonSprite.oldKY = (int) (((Math.abs(~(System.currentTimeMillis()>>2))+(System.currentTimeMillis() % 15))%8)+1);	
	System.out.println(MicroKonSprite.oldKY);	
	MicroKonSprite.posKY = MicroKonSprite.oldKY;	
   
} while (MicroKonMIDlet.Doska[MicroKonSprite.posKX][MicroKonSprite.posKY]!=0);
	MicroKonMIDlet.Doska[MicroKonSprite.posKX][MicroKonSprite.posKY]=2;
	MicroKonMIDlet.OutGame=0;
	MicroKonMIDlet.Proideno=1;
	}
















public void commandAction(Command c, Displayable d) {
	if (c.getCommandType() == Command.EXIT) {
		destroyApp(true);
		notifyDestroyed();	
		}
	// List.SELECT_COMMAND also has type SCREEN, so a menu selection passes through here first. The
	// selection branch at the end runs afterwards and overrides InGame and the current screen.
	if (c.getCommandType() == Command.SCREEN) {
		InGame=1;
		Display.getDisplay(this).setCurrent(list);	
		}
	if (c.getCommandType() == Command.OK) {
		// Only the statics change here. A new shape reaches Doska at the next New game, and a new
		// skin only when a canvas is built.
		if (GameType!=GTlist.getSelectedIndex()) GameType=GTlist.getSelectedIndex();
		if (SkinNum!=VVlist.getSelectedIndex()) SkinNum=VVlist.getSelectedIndex();
		Display.getDisplay(this).setCurrent(list);
		}

	
	// Start on the form and Back in the menu both have type BACK. The first time through, this
	// builds the canvas, starts its thread and fills the three lists, so the lists are filled only
	// once.
	if (c.getCommandType() == Command.BACK) { 
		if (mMicroKonCanvas == null) {
			try {
				mMicroKonCanvas = new MicroKonCanvas();
			        mMicroKonCanvas.start();
				mMicroKonCanvas.addCommand(MenuCommand);
				mMicroKonCanvas.addCommand(ExitCommand);
				mMicroKonCanvas.setCommandListener(this);


				list.append("Новая игра",null);
				list.append("Демо режим",null);
				list.append("Форма доски",null);
				list.append("Внешний вид (шкурка)",null);
				list.append("Помощь",null);
				list.append("О программе",null);
				list.addCommand(BackCommand);
				list.setCommandListener(this);
								
				GTlist.append("Стандарт 8x8",null);
				GTlist.append("Черный квадрат",null);
				GTlist.append("Мини 6х6",null);
				GTlist.append("Крест",null);
				GTlist.append("Труба 6x8",null);
				GTlist.append("Стакан",null);
				GTlist.append("Буква 'Г'",null);
				GTlist.append("Стрелки",null);
				GTlist.addCommand(OkCommand);
				GTlist.setCommandListener(this);
				
				VVlist.append("Крестики",null);
				VVlist.append("Шарики",null);
				VVlist.addCommand(OkCommand);
				VVlist.setCommandListener(this);
				
				// Preselects the settings that LoadSettings read before the form was shown.
				GTlist.setSelectedIndex(GameType, true);
				VVlist.setSelectedIndex(SkinNum, true);
          			} catch (java.io.IOException ioe)                               
                    {
                        System.out.println(ioe);
                    }
			}
		InGame=0;	
		Display display = Display.getDisplay(this);
		display.setCurrent(mMicroKonCanvas); 

		}		
	if (c == List.SELECT_COMMAND) { 
		switch(((List)d).getSelectedIndex()) {
				case 0:
						for(int i=1;i<9;i++)	
						  for(int j=1;j<9;j++)	
							if (map[GameType][(i-1)*8+j-1]<3) Doska[i][j]=0; else Doska[i][j]=5;	
						FistPos();
						Display.getDisplay(this).setCurrent(mMicroKonCanvas); 
						// The value -3 lets the canvas thread place the sprite for three ticks
						// before keys are read again.
						InGame=-3;				 
						break;
					
				case 1:
						InGame=2; //запукаем демо-режим!!!
						Display.getDisplay(this).setCurrent(mMicroKonCanvas); 
						break;

				case 2:
						Display.getDisplay(this).setCurrent(GTlist); 
						break;

				case 3:
						Display.getDisplay(this).setCurrent(VVlist); 
						break;
					
				case 4:
						// InGame 1 stops the canvas thread from reading keys or running the demo
						// while the text is shown.
						InGame=1;
						About.showHelp(Display.getDisplay(this));
						break;
				case 5:
						InGame=1;
						About.showAbout(Display.getDisplay(this));
						break;
				
				default:
				break;
				}
		}
}



}
