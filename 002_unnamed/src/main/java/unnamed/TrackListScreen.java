package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import motorola.motoid.MotoID;

/* ------------------------------------
 * Main list of current tracks.
 * ------------------------------------ */

public class TrackListScreen extends Screen{

	/* saved window offset and cursor, restored when the list is shown again. */
	private static int lastOffset = 0;
	private static int lastCursor = 0;
	
	/* the current track offset, from 0 to count-3 inclusive. */
	private int windowOffset;
	
	/* the current selected track, from 0 to 2 inclusive. */
	private int cursor;
	
	/* states of more items at top or bottom */
	private boolean canScrollDown, canScrollUp;
	
	/* cache of fetched tracks. */
	private TagCache library = null;
	
	/* body text of each row, ready for templating. */
	private Hashtable[] rowTexts = new Hashtable[3];
	
	/* UI elements for each screen section. */
	private Element headerBar;
	private Element footerBar;
	private Element menuBar;
	private Element rowNormal;
	private Element rowSelected;
	private Element popupBar;
	private Element scrollTrack;
	private ItemList2 menuSelector;
	private ListLayout selectedLayout;
	private boolean menuOpen;
	private Image tileImage;
	
	/* UI measurements */
	private int rowWidth;
	private int scrollX;
	private int trackLength;
	private int thumbLength;
	private boolean scrollable;
	private int topMargin;
	private int screenHeight;
	private int rowHeight;
	private int rowGap;
	
	
	public TrackListScreen(){
		super();
		for(int i=0;i<3;i++){
			rowTexts[i] = new Hashtable();
		}
	}
	
	public static void resetSaved(){
		lastOffset = 0;
		lastCursor = 0;
	}
	
	/**
	 * Must run before onShow() and paint(), which rely on library, the row elements and the
	 * measurements set here.
	 */
	public final void load() throws IOException{
		library = MotoID.getManager();
		
		// get elements
		headerBar = display.loadResource((short)0x10A);
		footerBar = display.loadResource((short)0x106);
		menuBar = display.loadResource((short)0x104);
		rowNormal = display.loadResourceWith((short)0x107, rowTexts[0]);
		rowSelected = display.loadResourceWith((short)0x108, rowTexts[0]);
		scrollTrack = display.loadResource((short)0x105);
		
		// extract scroll track length and X position
		Element trackBar;
		// The scroll track's first child gives the scrollbar width and the height shared by the
		// track and the row area.
		trackBar = scrollTrack.children[0];
		int barWidth = trackBar.width;
		screenHeight = trackBar.height;
		
		// extract and set scroll speed
		selectedLayout = rowSelected.findTable();
		selectedLayout.scrollDelay = 10;
		selectedLayout.scrollSpeed = 2;
		
		// extract vars
		rowHeight = selectedLayout.owner.height;
		topMargin = MotoID.getResources().getInt((short)0x1001);
		rowWidth = rowSelected.width;
		// Rows are drawn at topMargin + rowGap*x/2, so the third row ends exactly at screenHeight.
		// Example: height 200, margin 20, row 40 gives rowGap 140 and rows at 20, 90, 160.
		rowGap = screenHeight - (topMargin + rowHeight);
		
		// init scroll track if needed
		scrollable = (library.indexSize > 3);
		if(scrollable){
			ListLayout rowLayout;

			// setup track length
			trackLength = screenHeight;
			scrollX = scrollTrack.posX;
			// Thumb length is proportional to the visible share of the list. Example: track 150,
			// 10 tracks gives a thumb of 45.
			thumbLength = (trackLength * 3) / library.indexSize;

			// align rows for scrollbar
			rowLayout = rowNormal.findTable();
			// Both row layouts are narrowed by the bar width so rows do not paint under the
			// scrollbar; they must stay the same width.
			rowWidth = rowLayout.owner.width - barWidth;
			rowLayout.owner.width = rowWidth;
			rowLayout = rowSelected.findTable();
			rowLayout.owner.width = rowWidth;
			
			// prepare thumb tile
			Image tileSrc = MotoID.getResources().getArchiveEntry((short)0x109).createImage();
			Image tileBuf = Image.createImage(tileSrc.getWidth(), thumbLength);
			Graphics g = tileBuf.getGraphics();
			
			// The source tile repeats down the buffer; the last copy is clipped at thumbLength.
			for(int y = 0; y < thumbLength; y += tileSrc.getHeight()){
				g.drawImage(tileSrc, 0, y, Graphics.TOP |Graphics.LEFT);
			}
			
			// Image.createImage(Image) makes an immutable copy for drawing.
			tileImage = Image.createImage(tileBuf);
			
		}else{
			// no scrollbar needed
			scrollTrack = null;
		}
		
		// init popup menu which hovers over things
		popupBar = display.loadResourceAttributed((short)0x203);
		menuSelector = popupBar.findList();
		menuOpen = false;
		
	}
	
	public final void onShow(){
		int end, max, offset;
		int row = lastCursor;
		
		// restore saved window top index
		offset = lastOffset;
		max = library.indexSize;
		end = offset + row;

		// Keeps the same track selected while moving the cursor toward the bottom row. Example:
		// offset 5, cursor 0 becomes offset 3, cursor 2, still track 5.
		if(max >= 3){
			
			// shift window if too many unused rows below window
			for(; row < 2; offset--, row++){
				if(offset == 0){
					break;
				}
			}
			// recalc out of bounds value
			end = offset + row;
		}

		// pull window and selection back while they run past the end of the list; an empty list
		// keeps row 0
		for(; end >= max && end > 0; end = offset + row){
			if(offset > 0){
				offset--;
			}else{
				row--;
			}
		}
		cursor = row;
		setWindowOffset(offset);

		// perform row layout adjustments if any
		rowSelected.findTable().bindings = rowTexts[cursor];
		rowSelected.findTable().relayout();
		rowNormal.findTable().relayout();
	}
	
	/**
	 * Updates saved info for later.
	 */
	private void savePosition(){
		// save current position
		lastCursor = cursor;
		lastOffset = windowOffset;
	}
	
	/**
	 * Saving here lets the next onShow() return to the same track.
	 */
	public final void onStop(){
		savePosition();
	}
	
	public final void paint(Graphics g){
		int barPos = 0;
		headerBar.paintLocalized( g, display.attributes);
		for(int x=0; x<library.getTagCount(); x++){
			Element rowStyle;
			int rowPos;
			
			rowPos = topMargin + (rowGap * x) / 2;
			
			// paint item row
			rowStyle = (cursor != x) ? rowNormal : rowSelected;
			// One element paints every unselected row, so its bindings must be swapped before each
			// paintAt().
			rowStyle.findTable().bindings = rowTexts[x];
			rowStyle.paintAt(g, 0, rowPos);
			// Area id 0x7B01 + x comes back through handleCommand() as a tap on row x.
			Highlighter.getInstance().highlight(0, rowPos, rowWidth, rowStyle.height, (Graphics.TOP | Graphics.LEFT), (short)(0x7B01+x));
		}
		
		// paint scroller if needed
		if(scrollable){
			scrollTrack.paint(g);
			barPos = barPosition(windowOffset);
			g.drawImage(tileImage, scrollX, barPos, Graphics.TOP | Graphics.LEFT);

			// area above the thumb scrolls up
			if(canScrollUp){
				Highlighter.getInstance().highlight(scrollX, 0, tileImage.getWidth(), barPos, (Graphics.TOP | Graphics.LEFT), (short)0x7A04);
			}

			// area below the thumb scrolls down
			if(canScrollDown){
				// barPos now marks the thumb's bottom edge; the area below it runs to trackLength.
				barPos += thumbLength;
				Highlighter.getInstance().highlight(scrollX, barPos, tileImage.getWidth(), trackLength - barPos, (Graphics.TOP | Graphics.LEFT), (short)0x7A05);
			}
			
		}
		
		// paint message popup
		if(menuOpen){
			menuBar.paintLocalized(g, display.attributes);
			popupBar.paintLocalized( g, display.attributes);
		}else{
			footerBar.paintLocalized(g, display.attributes);			
		}
	}
	
	/**
	 * cursor is the visible row (0 to 2), not the position in the whole list.
	 */
	private void selectCurrent(){
		clearPopup();
		app.showTag(cursor);
	}
	
	public final boolean handleKey(int keyCode, int gameAction){
		if(menuOpen){
			// While the menu is open, these keys go to the menu; soft-left and FIRE also activate
			// the highlighted entry.
			if((keyCode == display.softLeftKey) || (gameAction == Canvas.FIRE) || (gameAction == Canvas.DOWN) || (gameAction == Canvas.UP)){
				if(menuSelector.handleKey(gameAction)){
					display.flushRepaint();
				}
				if((keyCode == display.softLeftKey) || (gameAction == Canvas.FIRE)){
					handleCommand(0, 0, menuSelector.getSelectedKey());
				}
				return true;
			}
			if((keyCode == display.softRightKey) || (keyCode == display.backKey)){
				handleCommand(0, 0, (short)0x0A0A);
				return true;
			}
		}else{
			if(keyCode == display.softRightKey){
				handleCommand(0, 0, (short)0x0A03);
				return true;
			}
			if(keyCode == display.softLeftKey){
				handleCommand(0, 0, (short)0x0A01);
				return true;
			}
			switch(gameAction){
				case Canvas.UP:
					// UP on the top row with nothing above wraps to the last track.
					if(canScrollUp || (cursor > 0)){
						handleCommand(0, 0, (short)0x7A01);
						return true;
					}

					// jump to end of list
					GameCanvas.awaitTransition();
					if(library.indexSize > 3){
						cursor = 2;
						setWindowOffset(library.indexSize - 3);
					}else{
						cursor = library.getTagCount() - 1;
						setWindowOffset(0);
					}
					rowSelected.findTable().bindings = rowTexts[cursor];
					rowSelected.findTable().relayout();
					display.startTransition(getDelay());
					return true;

				case Canvas.DOWN:
					// DOWN on the last track wraps to the first.
					if(canScrollDown || (cursor < library.getTagCount() - 1)){
						handleCommand(0, 0, (short)0x7A02);
						return true;
					}

					// jump to start of list
					GameCanvas.awaitTransition();
					cursor = 0;
					setWindowOffset(0);
					rowSelected.findTable().bindings = rowTexts[cursor];
					rowSelected.findTable().relayout();
					display.startTransition(getDelay());
					return true;

				case Canvas.FIRE:
					handleCommand(0, 0, (short)0x2021);
					return true;

			}
		}
		return false;
	}
	
	public final boolean handleCommand(int x, int y, short msgCode){
		
		// 0x0A09 stands for whatever entry the menu selector currently highlights.
		if(msgCode == 0x0A09){
			msgCode = menuSelector.getSelectedKey();
		}
		
		switch(msgCode){
			
			// open popup menu for song item
			case 0x0A01:
				display.pulseFlag((short)0x0A01);
				menuOpen = true;
				menuSelector.reset();
				display.requestRepaint();
				break;
			
			// start a recording
			case 0x0A03:
				startRecording((short)0x0A03);
				break;
			
			// cancel popup menu
			case 0x0A0A:
				display.pulseFlag((short)0x0A0A);
				menuOpen = false;
				display.requestRepaint();
				break;
				
			// select current track
			case 0x2021:
				menuSelector.selectByKey((short)0x2021);
				display.pulseFlag((short)0x0A09);
				GameCanvas.awaitTransition();
				selectCurrent();
				break;

			// delete the selected tag
			case 0x2022:
				menuSelector.selectByKey((short)0x2022);
				display.pulseFlag((short)0x0A09);
				GameCanvas.awaitTransition();
				// Position is saved before the request, since the app may leave this screen.
				savePosition();
				clearPopup();
				RecordingEntry current = library.getTag(cursor);
				if(current != null){
					app.deleteTag(current);
				}
				display.requestRepaint();
				break;

			// show the info menu
			case 0x2023:
				menuSelector.selectByKey((short)0x2023);
				display.pulseFlag((short)0x0A09);
				app.showInfoMenu();
				break;
				
			// close popup menu and leave screen
			case 0x2024:
				menuSelector.selectByKey((short) 0x2024);
				display.pulseFlag((short)0x0A09);
				clearPopup();
				confirmExit(msgCode);
				break;
			
			// ignored
			case 0x7996:
				break;
				
			// move cursor up
			case 0x7A01:
				clearPopup();
				if(!canScrollUp && (cursor <= 0)){
					break;
				}
				// From row 0 this passes -1, which makes moveCursor() scroll the window up.
				moveCursor(cursor - 1);
				break;
			
			// move cursor down
			case 0x7A02:
				clearPopup();
				if(!canScrollDown && (cursor >= library.getTagCount() - 1)){
					break;
				}
				moveCursor(cursor + 1);
				break;
				
			// scroll up one row
			case 0x7A04:
				// An index below 0 scrolls up one row; an index of 3 or more scrolls down one row.
				moveCursor(-1);
				break;
				
			// scroll down one row
			case 0x7A05:
				moveCursor(library.getTagCount());
				break;

			default:
				// Row taps from paint(); the offset from 0x7B01 is the visible row, and a tap
				// selects at once.
				if((msgCode >= 0x7B01) && (msgCode < 0x7B15)){
					int row = msgCode - 0x7B01;
					if(row != cursor){
						cursor = row;
						display.flushRepaint();
					}
					selectCurrent();
					break;
				}
				return false;
		}
		return true;
	}
	
	private void setWindowOffset(int offset){
		int count;
		RecordingEntry current;
		TrackBean track;
		Hashtable data;
		
		// update list position vars
		if(offset < 0){
			offset = 0;
		}
		windowOffset = offset;
		
		// update items which progress downward
		library.loadTags(windowOffset, 3);
		count = library.indexSize;
		canScrollUp = (windowOffset > 0);
		// Example: offset 2 with 5 tracks gives 5 < 5, so no more rows below.
		canScrollDown = (windowOffset + 3 < count);
		
		// update row attributes
		if(count > 0){
			for(int x=0; x<library.getTagCount(); x++){
				current = library.getTag(x);
				track = current.payload;
				int number = windowOffset + x + 1;
				data = rowTexts[x];
				// Cleared so no value from the previously shown track remains.
				data.clear();
				// 1-based list position; single digits get a leading space to line up with
				// two-digit numbers.
				data.put("{number}", ((number < 10) ? " " : "") + String.valueOf(number) );
				data.put("{tag-date}", current.formatDate() );
				data.put("{tag-time}", current.formatTime() );
				data.put("{song-name}", track.describe() );
				data.put("{artist-name}", track.joinArtists() );
			}
		}
	}
	
	/**
	 * A target inside 0..2 only moves the cursor; outside it the window shifts one row and the
	 * cursor stays on the edge row, drawn with a transition.
	 */
	private void moveCursor(int pos){
		boolean needDraw = false;
		
		if((pos >= 0) && (pos < 3)){
			// just move cursor
			cursor = pos;
		}else{
			needDraw = true;
			// wait for any running transition
			GameCanvas.awaitTransition();
			if(pos < 0){
				cursor = 0;
				if(canScrollUp){
					setWindowOffset(windowOffset - 1);
				}else{
					app.warn(this, "unsure! updateScreenCursor at top, UP still allowed?");
				}
			}else{
				cursor = 2;
				if(canScrollDown){
					setWindowOffset(windowOffset + 1);
				}else{
					app.warn(this, "unsure! updateScreenCursor at bottom, DOWN still allowed?");
				}
			}
		}
		
		rowSelected.findTable().bindings = rowTexts[cursor];
		rowSelected.findTable().relayout();

		if(needDraw){
			display.startTransition(getDelay());
		}else{
			display.flushRepaint();
		}
	}
	
	private int barPosition(int offset){
		// Maps the window offset onto the free track length. Example: track 150, thumb 45, 10
		// tracks: offset 7 gives 7*105/7 = 105, thumb ending at 150.
		return (offset * (trackLength - thumbLength))/(library.indexSize-3);
	}
	
	public final boolean isActive(){
		return true;
	}

	private void clearPopup(){
		display.setShortAttribute((short)0x0A01, null);
		menuOpen = false;
	}
	
	public final float getDelay(){
		// Used as the transition delay; FrameLoop stops once a screen reports 0.
		return 10.0f;
	}
	
	public final void tick(){
		// Only the selected row scrolls its text, at the delay and speed set in load().
		rowSelected.findTable().tickScroll();
	}
	
}
