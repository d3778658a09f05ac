/*
 * Holds two fixed texts, the game rules in Russian and the program credits, and shows either one
 * as a modal alert on the display it is given. The MIDlet's menu calls these methods when its help
 * or about item is chosen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public class About {
    private static String shelp = 
    "Цель игры:\n"+
    "Перемещая красную фигурку (крестик или шарик) - 'коня' с помошью джойстика или клавиш 2,4,6,8 [вверх - влево - вправо - вниз] так, как это принято при игре в шахматы, (буквой Г) постарайтесь обойти всю шахматную доску, побывав в каждой клетке только один раз.\n"+
    "Те клетки, в которых Вы уже побывали, отмечаются синими фигурками. Темные поля доски недоступны для Вас.\n"+
    "Выбранные шкурки становятся активны после перезапуска игры.";



    private static String sabout = 
    "muKon game"+"\n"+
    "for Sony Ericsson"+"\n"+
    "K500 & K700 phones."+"\n"+
    "Copyright (c) 2005"+"\n"+	
    "by Ivan Petrov."+"\n"+
    "ICQ:  000000000"+"\n"+
    "mail: author@mail.example"+"\n"+
    "www:  game.example";


    private About() {
    }

public static void showHelp(Display display) {
	Alert alert = new Alert(MicroKonMIDlet.VerID);
	// Alert.FOREVER keeps the text up until the user dismisses it. The display then goes back to
	// the screen that was current before the alert.
	alert.setTimeout(Alert.FOREVER);
	alert.setString(shelp);
	display.setCurrent(alert);
	}

public static void showAbout(Display display) {
	Alert alert = new Alert(MicroKonMIDlet.VerID);
	alert.setTimeout(Alert.FOREVER);
	alert.setString(sabout);
	display.setCurrent(alert);
	}


}
