/*
 * Handles the info menu: UP, DOWN and FIRE move through the list, and FIRE or the left soft key
 * dispatch the selected entry's key as a command. handleCommand maps each entry key to an item
 * page or to the upgrade link. Back and the right soft key close an open item page or resume the
 * app. secretIndex and cornerCounter track progress through two hidden inputs that open
 * InfoScreen, and each resets on a wrong step. load must run before paint or input, since both use
 * the banner, menu, items and list.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import motorola.motoid.MotoID;

/**
 * Info menu over four entries; the first three show an item page in place of the menu, the fourth
 * hands a link to the app.
 */
public class MenuScreen extends Screen {

   private Element banner;
   private Element menu;
   private Element[] items;

   private int selectedIndex;
   private boolean itemSelected;

   private ItemList2 list;

   private int secretIndex = 0;
   private static final int[] secret = {'*', '1', '3', '7', '9', '*'};
   // Hidden shortcut to the info screen: type the key sequence *1379* or tap the four screen
   // corners in order (top left, top right, bottom left, bottom right).

   private int cornerCounter = 0;


   public final void load() throws IOException {

      itemSelected = false;
      // the fourth entry reuses the first item's resource
      short[] itemIds = {290, 291, 292, 290};

      banner = display.loadResource((short) 289);
      items = new Element[itemIds.length];
      for(int i =0; i < itemIds.length; i++) {
         // Items are loaded with attributes, and the menu uses the same loader, so clearAttributes
         // after a selection affects how both repaint.
         items[i] = display.loadResourceAttributed(itemIds[i]);
      }
      menu = display.loadResourceAttributed((short) 514);

      list = menu.findList();

   }

   public final void paint(Graphics g) {

      banner.paintLocalized(g, display.attributes);

      if(itemSelected) {
         items[selectedIndex].paint(g);
      } else {
          menu.paintLocalized(g, display.attributes);
      }
   }

   private void selectItem(int i) {

      display.pulseFlag((short) 2569);
      if(i == 3) {
         String uri = MotoID.getClient().buildUpgradeUrl();

         // When the link opens, the menu returns to list view; when it fails, the app goes home.
         if(app.openUrl(uri, (short) 0, 3)) {
            cancelSelection();
         } else {
            app.showHome();
         }

      } else {
         itemSelected = true;
         selectedIndex = i;
      }
      // Runs for both branches, so the link entry also clears attributes and repaints.
      display.clearAttributes();
      display.requestRepaint();
   }

   private void cancelSelection() {
      itemSelected = false;
      display.clearAttributes();
      display.requestRepaint();
   }

   public final boolean handleKey(int key, int action) {



      // Every key is checked against the sequence before normal handling, so sequence keys still
      // act normally. A miss resets to 0 without rechecking the key as a new start: after "*", a
      // second "*" resets, so "**1379*" never triggers.
      if(key == secret[secretIndex]) {

         secretIndex++;
         if(secretIndex >= secret.length) {
            secretIndex = 0;
            handleCommand(0, 0, (short) 31127);
            return true;
         }
      } else secretIndex = 0;

      if((key == display.softRightKey) || (key == display.backKey)) {

         handleCommand(0, 0, (short) 2568);
         return true;

      } else if(!itemSelected && (key == display.softLeftKey || 
              action == Canvas.UP || action == Canvas.DOWN || action == Canvas.FIRE)) {

         // The list returns true only when its state changed, so a repaint is requested only then.
         if (list.handleKey(action)) display.requestRepaint();

         if(key == display.softLeftKey || action == Canvas.FIRE)
            handleCommand(0, 0, list.getSelectedKey());
         return true;
      }

      return false;
   }

   public final boolean handleCommand(int x, int y, short command) {

      // This command is replaced by the list's current key, so it acts the same as picking the
      // highlighted entry.
      if(command == 2569)
         command = list.getSelectedKey();

      switch(command) {
      case 8209:

         list.selectByKey((short) 8209);
         selectItem(0);
         break;

      case 8210:
         list.selectByKey((short) 8210);
         selectItem(1);
         break;

      case 8211:
         list.selectByKey((short) 8211);
         selectItem(2);
         break;

      case 8212:
         list.selectByKey((short) 8212);
         selectItem(3);
         break;

      case 31127:
          display.switchScreen((InfoScreen) GameCanvas.instantiate(InfoScreen.class), true);
         break;

      case 2568:

         // Back first closes an open item page, and only from the list view does it resume the
         // app.
         display.pulseFlag((short) 2568);
         if (itemSelected) cancelSelection();
	 else app.resumeMode();

         return true;

      default:

         // taps away from the corner zones reset the corner sequence
         if ((x >= 50) && (x < display.getWidth() - 50) &&
             (y >= 50) && (y < display.getHeight() - 50)) {
            cornerCounter = 0;
            return false;
         }

         // Corner numbers are 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right: the right
         // band sets bit 0 and the bottom band flips bit 1. On 240x320, a tap at (200, 300) gives
         // 1 ^ 2 = 3, and one at (100, 10) gives 0.
         int corner = x >= display.getWidth() - 50 ? 1 : 0;
         if(y >= display.getHeight() - 50) corner ^= 2;

         // A wrong corner resets to 0 without counting this tap, so tapping top-left twice leaves
         // the counter at 0.
         if(corner >= 0 && corner == cornerCounter) {
            cornerCounter++;
            if(cornerCounter >= 4) {
               cornerCounter = 0;
               handleCommand(0, 0, (short) 31127);
               return true;
            }
         } else cornerCounter = 0;

         return false;
      }

      return true;
   }

   public final boolean isActive() {
       return false;
   }
}
