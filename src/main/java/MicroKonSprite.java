/*
 * Runs a knight's-tour game on an 8x8 board held in MicroKonMIDlet.Doska, indexed 1..8 by x then
 * y, where 0 is free, 5 blocked, 1 visited and 2 the knight. posKX/posKY is the cursor or knight
 * square and oldKX/oldKY the last committed square. DemoMovie plays moves itself, FireDown commits
 * the player's move to the cursor, and both end the game through OutGame.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MicroKonSprite extends Sprite {
  public static int posKX;
  public static int posKY;
  public static int oldKX;
  public static int oldKY;
  /**
   * Paired by index n, the two arrays give the eight knight jumps, e.g. n=0 is x-2, y+1.
   */
  public static int ktx[]={-2,-1,1,2,2,1,-1,-2};
  public static int kty[]={1,2,2,1,-1,-2,-2,-1};


  public MicroKonSprite(Image image,int frameWidth, int frameHeight){
    super(image,frameWidth,frameHeight);
  }

  public void InitGamePosition(){

    for (int c=1;c<9;c++) {
      for (int r=1;r<9;r++){
        // Map cells are read row-major by column c, so c=2, r=3 reads element 10; values below 3
        // become free.
        if (MicroKonMIDlet.map[MicroKonMIDlet.GameType][(c-1)*8+r-1]<3)MicroKonMIDlet.Doska[c][r]=0;
        else MicroKonMIDlet.Doska[c][r]=5;
      }
    }
     MicroKonMIDlet.FistPos();
     // Square 1..8 maps to pixel 0..112, 16 pixels per square.
     setPosition(posKX*16-16,posKY*16-16);



  }


  public void DemoMovie(){
    int max;
    int k;
    posKX=oldKX;posKY=oldKY;
    // Starting max at 9, above the most onward moves possible (8), means any free target is taken;
    // with <=, a tie goes to the later jump.
    max=9;k=0;
    for (int n=0;n<=7;n++){
        if ((posKX+ktx[n]>0)&(posKX+ktx[n]<9)&(posKY+kty[n]>0)&(posKY+kty[n]<9)) {//Делаем пробный ход

          if (MicroKonMIDlet.Doska[posKX+ktx[n]][posKY+kty[n]]==0) {

          k=CheckHod(posKX+ktx[n],posKY+kty[n]);//смотрим сколько можно продолжить игру
          if (k<=max){//если последующих ходов меньше или равно то запоминаем позицию
            max=k;
            oldKX=posKX+ktx[n];
            oldKY=posKY+kty[n];
          }
        }
      }
    }

    // A max still at 9 means no free target was found.
    if (max<9){
      MicroKonMIDlet.Doska[posKX][posKY]=1;//Делаем ход
      posKX=oldKX;
      posKY=oldKY;
      MicroKonMIDlet.Doska[posKX][posKY]=2;
      MicroKonMIDlet.Proideno++;
    }
    else   MicroKonMIDlet.OutGame=1;
    setPosition(posKX*16-16,posKY*16-16);

  }

  public void FireDown(){
    if (MicroKonMIDlet.Doska[posKX][posKY]==0){
      // Distances summing to 3 with both nonzero allow only 1+2 or 2+1, a knight jump; 3+0 fails.
      int k=Math.abs(posKX-oldKX)+Math.abs(posKY-oldKY);

      if ((k==3)&(Math.abs(posKX-oldKX)>0)&(Math.abs(posKY-oldKY)>0)){
      MicroKonMIDlet.Doska[oldKX][oldKY]=1;
      MicroKonMIDlet.Doska[posKX][posKY]=2;
      oldKX=posKX;
      oldKY=posKY;
      MicroKonMIDlet.Proideno++;
      if (CheckHod(posKX,posKY)==0)MicroKonMIDlet.OutGame=1;
        }
       }
  }

  public int CheckHod(int kx,int ky){
    int k=0;
    for (int n=0;n<=7;n++){
      if ((kx+ktx[n]>0)&(kx+ktx[n]<9)&(ky+kty[n]>0)&(ky+kty[n]<9)) {
        if (MicroKonMIDlet.Doska[kx+ktx[n]][ky+kty[n]]==0) k++;
      }
    }
    return k;
  }

  public void PosOut(int x,int y){
    posKX+=x;
    posKY+=y;

    // Moves wrap around the board edge, e.g. x 0 becomes 8.
    if (posKX<1)posKX=8;
    if (posKX>8)posKX=1;

    if (posKY<1)posKY=8;
    if (posKY>8)posKY=1;

    setPosition(posKX*16-16,posKY*16-16);
  }

}
