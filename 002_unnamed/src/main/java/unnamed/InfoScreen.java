/*
 * Shows a three-page diagnostic screen: page 0 lists app, build, device, locale and subscriber
 * identifiers; page 1 shows the user id, host, the wrapped service name and record store sizes;
 * page 2 shows font samples and metrics. load gathers the store summaries and locale text and
 * wraps the service name into lines, and paint reads those fields, so load must run first.
 * Left/right keys and taps in the lower area move between pages, clamped to 0..2. Soft keys and
 * back return home, and taps near the top open the info menu.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import motorola.motoid.MotoID;

public class InfoScreen extends Screen {

   private String rmsLibInfo;
   private String rmsLibCaInfo;
   private String recBufferInfo;
   private String localeInfo;

   private int page = 0;
   private Font font;

   private Vector lines;


   /**
    * Sets the shared small font that paint later uses for line height and for the wrap widths
    * measured below.
    */
   public final void load() throws IOException {

      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      rmsLibInfo = readRecordStore("RMS lib", "library");
      rmsLibCaInfo = readRecordStore("RMS libCA", "libraryca");
      recBufferInfo = readRecordStore("RMS recbuff", "romeletrecord");

      // The flag is read even when FunLight is unsupported, but it only changes the text when
      // FunLight is supported.
      boolean funLightUse = (MotoID.getResources().getBoolean((short)41));

      // Gives text such as "<encoding>; <locale>; FunL - use", or "<encoding>; <locale>; no FunL"
      // when unsupported.
      localeInfo = app.getProperty("microedition.encoding") + "; " + app.getProperty("microedition.locale") + "; ";

      if(!FunLightHelper.isSupported()) localeInfo += "no FunL";
      else {
	 localeInfo += "FunL - "+ (funLightUse ? "use" : "ignore") +"";
      }

      // Split the comma-separated text into lines that fit the screen width
      lines = new Vector(2);
      String text = MotoID.getClient().serviceName;
      if (text == null) text = "(NotSetYet)";

      int curLen = 0, wordLen;
      String word, line = "";

      while (text.length() > 0) {
         // sep is the index just past the comma, so each word keeps its trailing comma; with no
         // comma, indexOf gives -1, sep becomes 0, and the rest of the text is one word. For
         // "a,b,c" the words are "a,", "b," and "c".
         int sep = (text.indexOf(',') + 1);
         if (sep <= 0) {
            word = text;
            text = "";
         } else {
            word = text.substring(0, sep);
            text = text.substring(sep);
         }

         wordLen = font.stringWidth(word);
         // A word starts a new line when it would pass the buffer width minus a 2 px margin. The
         // line.length() check keeps a single word wider than the screen on its own line instead
         // of emitting an empty line first.
         if (curLen + wordLen > (display.getBufferWidth() - 2) && line.length() > 0) {
            lines.addElement(line);

            line = word;
            curLen = wordLen;

         } else {
            curLen += wordLen;
            line = line + word;
         }
      }
      // Flushes the last partial line; an empty service name produces no lines at all, while a
      // null one shows the placeholder.
      if (line.length() > 0) lines.addElement(line);
      
   }

   private void setPage(int newPage) {

      // Skipping an unchanged page avoids a needless repaint when the key would move past an end.
      if (page == newPage) return;

      page = newPage;
      display.requestRepaint();
   }

   public final void paint(Graphics g) {

      // Clears the full display to the dark background before any page draws, since every page
      // draws only text.
      g.setColor(0x303030);
      g.fillRect(0, 0, display.getWidth(), display.getHeight());

      g.setFont(font);
      g.setColor(0xffffff);

      int y = 1;
      int h = font.getHeight();

      // Each row moves down by one font height from y = 1, and colours alternate so neighbouring
      // rows are easy to tell apart.
      if (page == 0) {
         g.drawString(app.getAppInfo(), 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;
         String str = MotoID.getResources().versionName;
         g.setColor(0xffff66);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;
         str = "Langs: " + MotoID.getResources().targetLocale;
         g.setColor(0xffffff);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;
         str = MotoID.getResources().getBoolean((short)40) ? "May force to zh_CN" : "Will never force to zh_CN";
         g.setColor(0x66ffff);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;
         str = MotoID.getResources().buildDate.toString();
         g.setColor(0xffff66);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;
         String device = app.getDeviceModel();
         if (device == null) device = "(no device)";

         str = device +";   "+ display.getWidth() +" x "+ display.getHeight();
         g.setColor(0xffffff);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;
         str = MotoID.getSoftwareVersion();
         if (str == null) str = "(no software version)";
         g.setColor(0xffff66);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;
         str = localeInfo;
         g.setColor(0xffffff);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;         
         str = app.getImei();
         if (str == null) str = "(no imei)";
         g.setColor(0xffff66);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;         
         str = app.getImsi();
         if (str == null) str = "(no imsi)";
         g.setColor(0xffffff);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;         
         str = app.getMsisdn();
         if (str == null) str = "(no msisdn)";
         g.setColor(0xffff66);
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

         g.setFont(font);
         g.setColor(0xeeeeee);
         str = "Right for more";
         // The hint is anchored by its bottom centre to the last buffer row, so it stays at the
         // foot of the screen whatever the rows above it use.
         g.drawString(str, display.getBufferWidth() / 2, display.getBufferHeight() - 1, Graphics.BOTTOM|Graphics.HCENTER);

         return;
      }

      // Each metric row is drawn in the font it describes, and y moves by that font's own height,
      // so the rows can differ in spacing.
      if (page == 2) {
         g.setColor(0xffffff);
         g.drawString("@\u20ac\u00a3$%&*1i()#AaGgJjPpQqYy0?!;/\\_'", 1, y, Graphics.TOP|Graphics.LEFT);

         y += h;
         final int[] plainSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

         g.setColor(0xffff66);
         for(int i = 0; i < FontSpec.inkHeights.length; i++) {

            Font iFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, plainSizes[i]);
            g.setFont(iFont);

            String fStr = "Plain "+ i +": h="+ FontSpec.inkHeights[i] + "; t=" + FontSpec.inkTops[i] +"; b="+ FontSpec.bottomGaps[i];

            g.drawString(fStr, 1, y, Graphics.TOP|Graphics.LEFT);
            y += iFont.getHeight();
         }

         g.setColor(0xffffff);
         for(int i = 0; i < FontSpec.inkHeights.length; i++) {

            Font iFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, plainSizes[i]);
            g.setFont(iFont);

            String fStr = "Bold "+ i +": h="+ FontSpec.boldInkHeights[i] + "; t=" + FontSpec.boldInkTops[i] +"; b="+ FontSpec.boldBottomGaps[i];

            g.drawString(fStr, 1, y, Graphics.TOP|Graphics.LEFT);
            y += iFont.getHeight();
         }

         g.setFont(font);
         g.setColor(0xeeeeee);
         g.drawString("Left for more", display.getBufferWidth() / 2, display.getBufferHeight() - 1, Graphics.BOTTOM|Graphics.HCENTER);

         return;
      }

      // Any page other than 0 or 2 falls through to this page, which is page 1 in normal use.
      String guid = MotoID.getClient().userId;
      if (guid == null) {
         g.drawString("(no guid)", 1, y, Graphics.TOP|Graphics.LEFT);
      } else {
         // split the guid into two lines at its third '-'
         int split = guid.indexOf('-', guid.indexOf('-', guid.indexOf('-') + 1) + 1);
         // The split index is the third '-', so "aaaa-bbbb-cccc-dddd" draws "aaaa-bbbb-cccc" and
         // then "-dddd" on the next row, both indented 11 px.
         g.drawString(guid.substring(0, split), 11, y, Graphics.TOP|Graphics.LEFT);

         y += h;
         g.drawString(guid.substring(split), 11, y, Graphics.TOP|Graphics.LEFT);
      }

      y += h;
      String str = MotoID.getClient().host;
      g.setColor(0xffff66);
      g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

      g.setColor(0xffffff);
      // The wrapped lines built in load follow the host, one per row.
      for (int i = 0; i < lines.size(); i++) {
         str = (String) lines.elementAt(i);
         y += h;
         g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);
      }

      y += h;
      str = recBufferInfo;
      g.setColor(0xffff66);
      g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

      y += h;
      str = rmsLibInfo;
      g.setColor(0xffffff);
      g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

      y += h;
      str = rmsLibCaInfo;
      g.setColor(0xffff66);
      g.drawString(str, 1, y, Graphics.TOP|Graphics.LEFT);

      g.setFont(font);
      g.setColor(0xeeeeee);
      g.drawString("Left/Right for more", display.getBufferWidth() / 2, display.getBufferHeight() - 1, Graphics.BOTTOM|Graphics.HCENTER);
   }

   /**
    * Tap coordinates choose the action: the top 50 px open the info menu, the left half of the
    * rest goes back a page, and the right half goes forward, stopping at pages 0 and 2. It always
    * returns true, so every tap is consumed.
    */
   public final boolean handleCommand(int x, int y, short command) {

      if (y < 50) app.showInfoMenu();
      else {
         if (x < (display.getBufferWidth() / 2)) {
            if (page > 0) setPage(page - 1);
         } else {
            if (page < 2) setPage(page + 1);
         }
      }

      return true;
   }

   public final boolean handleKey(int key, int action) {

      // Any soft key or back leaves the screen, so these keys never change the page.
      if ((key == display.softLeftKey) || (key == display.softRightKey)  || (key == display.backKey)) {
         app.showHome();
         return true;

      } else if (action == Canvas.LEFT) {
         if (page > 0) setPage(page - 1);
         return true;

      } else if (action == Canvas.RIGHT) {
         if (page < 2) setPage(page + 1);
         return true;
      }

      // Other keys are not consumed and stay available to the caller.
      return false;
   }

   public final boolean isActive() {
       return false;
   }
   

   //#+++--- Utility ---+++

   private static String readRecordStore(String name, String storeName) {
      // The store is opened with create set to false, so a missing store throws and reads as "not
      // found"; any other failure gives the same text.
      RecordStore rs = null;
      try {

         rs = RecordStore.openRecordStore(storeName, false);
         return (name +": "+ rs.getNumRecords() +" recs, "+ rs.getSize() +" bytes");

      } catch (Throwable t) {
         return ("("+ name +" not found)");   

      } finally {
         // Closing only happens after a successful open, and close errors are swallowed so they
         // cannot replace the string already returned.
         if (rs != null)
         try {
            rs.closeRecordStore();
         } catch (Throwable t) {}
      }
   }
}
