/*
 * Draws and drives the knight board: a knight sprite over a tiled layer built from the chosen map,
 * centred on the screen. Each render repaints the layer from the shared MicroKonMIDlet.Doska
 * array. A background thread polls the keys every 200 ms and, depending on MicroKonMIDlet.InGame,
 * moves the knight, runs a demo step or places the knight after a new game. The skin images are
 * chosen only when the canvas is built.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public class MicroKonCanvas extends GameCanvas implements Runnable {

	private boolean mTrucking;
	private MicroKonSprite mKon;
	private TiledLayer mBoard;
	private LayerManager mLayerManager;
	private int currentFace = Font.FACE_SYSTEM;



	static Image imErr;	
	int lsc;
	int tsc;

public MicroKonCanvas() throws IOException {
	super(true);
	// These offsets centre the 128-pixel board, which is 8 tiles of 16 px. On a 176-pixel-wide
	// screen lsc is (176-128)/2 = 24; it is zero or negative when the screen is not wider than
	// 128.
	lsc=(getWidth()-128)/2;
	tsc=(getHeight()-128)/2;

	mKon = createKon();
	mKon.InitGamePosition();
	mBoard = createBoard();
	mLayerManager = new LayerManager();
	// The sprite is appended first, so the LayerManager draws it above the board.
	mLayerManager.append(mKon);
	mLayerManager.append(mBoard);	

	imErr = Image.createImage("/nomov.png");

	render();
	}

  private MicroKonSprite createKon() throws IOException {
    Image image = Image.createImage("/k1.png");
    if (MicroKonMIDlet.SkinNum==1) image = Image.createImage("/k2.png");
    return new MicroKonSprite(image, 16, 16);
  }

  private TiledLayer createBoard() throws IOException  {
    Image image = Image.createImage("/b1.png");
    if (MicroKonMIDlet.SkinNum==1) image = Image.createImage("/b2.png");
    TiledLayer tiledLayer = new TiledLayer(8, 8, image, 16, 16);

    final int numCells = 8*8;
    for (int i = 0; i < numCells; i++) {
      // Each run of 8 map entries fills one screen column. For example, i = 10 gives row 2 and
      // column 1. This matches Doska[column][row] as used in PaintOldXY.
      int row = i % 8;
      int column = (i - row) / 8;
      tiledLayer.setCell(column, row, MicroKonMIDlet.map[MicroKonMIDlet.GameType][i]);
    }  
    return tiledLayer;
  }  


public void start() {
    mTrucking = true;
    Thread t = new Thread(this);
    t.start();
  }

public void run() {
int timeStep = 200; 
    while (mTrucking) {
      final long start = System.currentTimeMillis();
      input();
      // A new game sets InGame to -3. For three ticks the sprite is moved to the 1-based cell
      // posKX/posKY, where cell 1 is pixel 0. After that InGame reaches 0 and input() starts
      // reading keys.
      if (MicroKonMIDlet.InGame<0) {
		mKon.setPosition(MicroKonSprite.posKX*16-16,MicroKonSprite.posKY*16-16);	
		MicroKonMIDlet.InGame++;
		render();      
		}
      final long end = System.currentTimeMillis();
      final int duration = (int)(end - start);
      if (duration < timeStep) {
        try {
          Thread.sleep(timeStep - duration);
        } catch (InterruptedException ie) {
        }
      }
    }
  }


private void input() {
	if (MicroKonMIDlet.InGame==0){	
	int keyStates = getKeyStates();
	// Only one key acts per tick, checked in the order left, right, up, down, fire.
	if ((keyStates & LEFT_PRESSED) != 0) {
		mKon.PosOut(-1,0);
		render();
	} else if ((keyStates & RIGHT_PRESSED) != 0) {
		mKon.PosOut(1,0);
		render();
	} else if ((keyStates & UP_PRESSED) != 0) {
		mKon.PosOut(0,-1);
		render();
	} else if ((keyStates & DOWN_PRESSED) != 0) {
		mKon.PosOut(0,1);
		render();
	} else if ((keyStates & FIRE_PRESSED) != 0) {
		mKon.FireDown();
		render();
	}
	}
	if (MicroKonMIDlet.InGame==2) { mKon.DemoMovie(); render(); }	
	}

private void PaintOldXY() {
	for(int i=1;i<9;i++)	
	  for(int j=1;j<9;j++)
		switch (MicroKonMIDlet.Doska[i][j]) {
			// Doska value 1 paints tile 3 and value 2 paints tile 4. Any other value restores the
			// map's own tile for that cell.
			case 0: mBoard.setCell(i-1, j-1, MicroKonMIDlet.map[MicroKonMIDlet.GameType][(i-1)*8+j-1]); break;
			case 1: mBoard.setCell(i-1, j-1, 3); break;
			case 2: mBoard.setCell(i-1, j-1, 4); break;
			default: mBoard.setCell(i-1, j-1, MicroKonMIDlet.map[MicroKonMIDlet.GameType][(i-1)*8+j-1]);
			}	
	}
public void render() {
    Graphics g = getGraphics();
    // The background and the 1-pixel frame around the 128x128 board are drawn only when there is a
    // margin on the left.
    if (lsc>0) {
	g.setColor(0x609060);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.setColor(0x000000);
	g.drawRect(lsc-1,tsc-1,129,129);
    }
    // Tiles are refreshed from Doska before painting, so changes show at once.
    PaintOldXY();	
    mLayerManager.paint(g, lsc,tsc);
    if(MicroKonMIDlet.OutGame>0) {
	g.drawImage(imErr,lsc,tsc, 0);
        g.setFont(Font.getFont(currentFace, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
	g.drawString("Клеток",(lsc+43), (tsc+50), Graphics.LEFT | Graphics.TOP);
	g.drawString("пройдено: "+Integer.toString(MicroKonMIDlet.Proideno),(int)(lsc/1.3)+24, tsc+72, Graphics.LEFT | Graphics.TOP);
	}
    flushGraphics();
}


  public void stop() {
    mTrucking = false;
  }



}
