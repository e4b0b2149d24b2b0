/*
 * Detects the handset and keeps its settings in shared static state for a MIDP application. init
 * reads the microedition.platform property and probes the canvas and class presence to set vendor,
 * model, Nokia platform and keyboard type, then picks font size and padding from the canvas width,
 * loads the bitmap font and remaps the navigation key codes. The is*Key methods classify key codes
 * against those remapped fields and keyboardType; the stream openers fall back to the default font
 * size; loadKeyboardMap merges three UTF-16 config files into per-key character lists. init must
 * run before any method that uses the stored midlet, canvas, platform or font.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DeviceUtil {
	
	/**
	 * These are the default key codes, and init may replace all of them. The is*Key methods
	 * compare against these fields, not against constants.
	 */
	private static int keyLeftSoft = -6, keyRightSoft = -7, keyRight = -4,
	keyLeft = -3, keyUp = -1, keyDown = -2, 
	keySelect = -5, keyBack = -11, keyClear = -8;
	
	private static Canvas canvas;
	private static MIDlet midlet;
	private static BitmapFont font;
	private static final int[] fontColors = new int[]{ 0x4a5457, 0xaffffff };
	/**
	 * Refers to the same array as fontColors, so the small-size branch in loadFont passes
	 * identical colors.
	 */
	private static final int[] smallFontColors = fontColors;
	private static String platform;
	private static boolean alphaBlend = false;
	/**
	 * Fallback size for fonts and for the border and image streams when a size-specific resource
	 * is missing.
	 */
	private static int defaultFontSize = 30;
	private static int fontSize = 30, fontPadding = 6;
	private static String[] vendorNames = {
		"UNKNOWN VENDOR", "SonyEricsson", "Nokia", "Motorola", "Samsung", "LG"
	};
	/**
	 * Index into vendorNames set by init: 0 unknown, 1 Sony Ericsson, 2 Nokia, 3 Motorola, 4
	 * Samsung, 5 LG.
	 */
	private static int vendorIndex = 0;
	private static String modelName = "";
	public static boolean wideScreen = false;
	private static boolean series60 = false;
	private static String[] keyboardNames = {
		"Unknown", "UTI", "HALF-QWERTY", "QWERTY"
	};
	/**
	 * Index into keyboardNames (0 to 3), or -1 for no keyboard, which only the Series 60 branch of
	 * detectKeyboard sets; 3 changes how select, clear and soft keys are read.
	 */
	private static int keyboardType = 0;
	public static final int[] digitKeyCodes = { Canvas.KEY_NUM0, 
		Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
		Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
		Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND };
	/**
	 * Parallel to digitKeyCodes; loadKeyboardMap returns one row per entry in this order, so row
	 * 10 is '*' and row 11 is '#'.
	 */
	private static char[] keyChars = {'0','1','2','3','4','5','6','7', 
		'8', '9', '*', '#'};
	/**
	 * Compared with the first char readLines reads; readChar assembles bytes low-first, so the
	 * bytes FF FE produce this value.
	 */
	private static int byteOrderMark = 0xFEFF;
	
	/**
     * Try to detect non-standard keyboard.
     * On Nokia Series 60 devices the keyboard type is read from the
     * com.nokia.keyboard.type property; Sony Ericsson devices are
     * assumed to have a UTI keyboard.
     */
	public static void detectKeyboard(){
		// Reset on each call so a value from an earlier detection is not kept; detectKeyboard
		// relies on series60 and vendorIndex, which init sets before calling it.
		keyboardType = 0; // unknown
		String kbType;
		if(series60){
			kbType = System.getProperty("com.nokia.keyboard.type");
    		if(kbType != null){
    			// Any property value not matched here, and a missing property, leave the type at
    			// 0.
    			if(kbType.equals("FullKeyboard") ||
	    				kbType.equals("LimitedKeyboard4x10") ||
	    				kbType.equals("LimitedKeyboard3x11")){
	    			keyboardType = 3;
	    		}else if(kbType.equals("HalfKeyboard")){
	    			keyboardType = 2;
	    		}else if(kbType.equals("PhoneKeypad")){
	    			keyboardType = 1;
	    		}else if(kbType.equals("None")){
	    			keyboardType = -1;
	    		}
    		}
    	}else if(vendorIndex == 1){ // Sony Ericsson
    		// UTI keyboard
    		keyboardType = 1;
    	}
	}

	public static int getFontPadding() {
		return fontPadding;
	}

	public static int getFontSize() {
		return fontSize;
	}

	/**
	 * Wraps each value in #HL# and #?HL# markers with line breaks; it reads canvas, so init must
	 * have run.
	 */
	public static String describeDevice() {
		
		// HL on
		String str = "Device info: \n #HL# "+vendorNames[vendorIndex]+" "+
			(modelName.equals("") ? "UNKNOWN MODEL" : modelName) + 
			" #?HL# \n ";
		
		if(vendorIndex == 2){ // Nokia
			str += "Nokia platform: \n #HL# ";
			str += series60 ? "Series 60" : "Series 40";
			str += " #?HL# \n ";
		}
		
		// HL on
		str += "Full canvas: \n #HL# ";
		str += canvas.getWidth() + "x" + canvas.getHeight();
		str += " #?HL# \n ";
		
		// HL on
		str += "Keyboard: \n #HL# ";
		// -1 has no entry in keyboardNames, so it is named separately.
		str += keyboardType == -1 ? 
				"No keyboard" : keyboardNames[keyboardType];
		str += " #?HL# \n ";
		
		// HL on
		str += "Platform: \n #HL# ";
		str += platform;
		str += " #?HL# \n ";
		
		Runtime rt = Runtime.getRuntime();
		
		// Integer division truncates, e.g. 1,500,000 free bytes shows as 1464.
		int freeMemInKb = (int) ( rt.freeMemory() / 1024 );
		int totalMemInKb = (int) ( rt.totalMemory() / 1024 );
		
		// HL on
		str += "Memory (kb): \n #HL# ";
		str += freeMemInKb + "/" + totalMemInKb + " free";
		str += " #?HL# \n ";
		
		return str;
	}

	private static BitmapFont loadFont(int fontSize, boolean forButtons, boolean aa) {
		// For example size 20, not for buttons, antialiased gives /fonts/aa/20/small.spf.
		String fileName = "/fonts/"+(aa?"aa/":"")+fontSize+(forButtons ? "/big.spf" : "/small.spf");
		BitmapFont newFont = null;
		try{
			newFont = new BitmapFont(fileName, 
					fontSize <= 10 ? smallFontColors : fontColors);
		}catch(Exception ex){
			// A failed antialiased load retries once with aa false; that call cannot recurse
			// again, and a second failure returns null after logging.
			if(aa){
				System.err.println("Warning: Can't load antialiased font "+fileName);
				return loadFont(fontSize, forButtons, false);
			}
			System.err.println("Error: Can't load font: "+fileName);
			ex.printStackTrace();
		}
		return newFont;
	}

	public static boolean isSeries60() {
		return series60;
	}

	/**
	 * Detect vendor, device and keyboard type
	 */
	public static void init(MIDlet midlet, Canvas canvas) {
		// Any failure leaves platform null, which is treated below as an unknown vendor and skips
		// all vendor probes.
		try{
			platform = System.getProperty("microedition.platform");
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		
		DeviceUtil.midlet = midlet;
		DeviceUtil.canvas = canvas;
		
		if(platform == null || platform.equals("")){
			vendorIndex = 0;
		}else{
			
			if(platform.startsWith("SonyEricsson")){
				// Model is the text between the vendor prefix and the first '/', e.g.
				// SonyEricssonAB12/R1 gives offset 12, '/' at 16, endIndex 15, model AB12; without
				// '/' it runs to the end.
				int offset = "SonyEricsson".length();
				int endIndex = platform.indexOf('/');
				if(endIndex == -1){
					endIndex = platform.length()-1;
				}else{
					endIndex--;
				}
				if(endIndex >= offset){
					modelName = platform.substring(offset, endIndex+1).trim();
				}
				vendorIndex = 1; // Sony Ericsson
			}else if(platform.startsWith("Nokia")){
				
				int offset = "Nokia".length();
				int endIndex = platform.indexOf('/');
				// A hyphen before the slash ends the model early, e.g. NokiaAB12-3/1.0 gives AB12;
				// with no slash endIndex is -1, the hyphen test fails and the model is AB12-3.
				int hyphIndex = platform.indexOf('-');
				if(hyphIndex != -1 && hyphIndex < endIndex){
					endIndex = hyphIndex;
				}
				if(endIndex == -1){
					endIndex = platform.length()-1;
				}else{
					endIndex--;
				}
				if(endIndex >= offset){
					modelName = platform.substring(offset, endIndex+1).trim();
				}
				// Only this Nokia branch can set series60.
				series60 = isSymbianPlatform();
				vendorIndex = 2; // Nokia
			}else if(platform.startsWith("LG")){
				vendorIndex = 5; // LG
			}
			// Motorola
			if(vendorIndex == 0){
				// getGameAction may throw IllegalArgumentException for key codes the device
				// rejects, so failures are ignored and the vendor stays unknown.
				try{
					if(canvas.getGameAction(20) == Canvas.FIRE ||
							canvas.getGameAction(-20) == Canvas.FIRE){
						vendorIndex = 3;
					}
				}catch(Throwable ex){}
			}
			// Samsung
			if(vendorIndex == 0){
				try {
					// Samsung is recognised only by this class being loadable.
					Class.forName("com.samsung.util.Vibration");
					vendorIndex = 4;
				} catch (Throwable ex) {}
			}
		}
		// Runs after vendor and series60 are known, since detectKeyboard reads both.
		detectKeyboard();
		fontSize = defaultFontSize;
		
		int alphaLevels = Display.getDisplay(midlet).numAlphaLevels();
		
		if(alphaLevels >= 256 && series60){
			alphaBlend = false;
		}
		
		int width = canvas.getWidth(), height = canvas.getHeight();
		// E.g. width 240 gives size 30 and padding 6 but not wideScreen, which needs more than
		// 240; 176 gives size 20; 175 gives size 10.
		if(width > 208){
			fontSize = 30;
			fontPadding = 6;
			if(width > 240){
				wideScreen = true;
			}
		}else if(width < 176){
			fontSize = 10;
			fontPadding = 2;
		}else{
			fontSize = 20;
			fontPadding = 4;
		}
		
		// Falls back to the default size, and only fails init when both loads return null.
		font = loadFont(fontSize, false, false);
		if(font == null){
			font = loadFont(defaultFontSize, false, false);
		}
		if(font == null){
			throw new IllegalStateException("Can't load fonts");
		}
		
		// Each later matching probe overwrites the codes set earlier. The SAGEM soft-key swap comes
		// last, so it wins over all of them.
		try{
			// devices reporting RIGHT for key code -62 use another soft key layout
			if(canvas.getGameAction(-62) == Canvas.RIGHT){
				keyRight = -62;
				keyLeft = -61;
				keyUp = -59;
				keyDown = -60;
				keySelect = -26;
				keyLeftSoft = -1;
				keyRightSoft = -4;
				keyClear = 0;
				keyBack = 0;
			}
		}catch(Exception ex){}
		
		try{
			// If both 20 and -20 report FIRE, the -1 scale below runs last and wins.
			if(canvas.getGameAction(20) == Canvas.FIRE){
				applyKeyScale(1);
			}
		}catch(Exception ex){}
		
		try{
			if(canvas.getGameAction(-20) == Canvas.FIRE){
				applyKeyScale(-1);
			}
		}catch(Exception ex){}
		
		// toUpperCase makes the match case-insensitive.
		if(platform != null && platform.toUpperCase().indexOf("SAGEM") != -1){
			keyLeftSoft = -7;
			keyRightSoft = -6;
		}
	}

	public static BitmapFont getFont() {
		return font; 
	}
	
	public static BitmapFont getDefaultFont() {
		// Returns the same font as getFont.
		return font; 
	}

	
	/**
	 * Returns the key code itself for key codes above 13 on a QWERTY
	 * keyboard, 0 otherwise
	 */
    public static int getFullKeyboardCode(int keyCode) {
    	// On QWERTY, printable codes pass through, e.g. 97 returns 97; codes up to 13, such as 8,
    	// 10 and 13, return 0 and are read by isClearKey and isSelectKey instead.
    	if(keyboardType == 3 && keyCode > 13){
    		return keyCode;
    	}
		return 0;
	}

	public static boolean isRightKey(int keyCode) {
		// Compares with the current mapped field, so results follow whichever remap init applied.
		if(keyCode == keyRight){
			return true;
		}
		return false;
	}

	public static boolean isLeftKey(int keyCode) {
		if(keyCode == keyLeft){
			return true;
		}
		return false;
	}
	
	public static boolean isUpKey(int keyCode) {
		if(keyCode == keyUp){
			return true;
		}
		return false;
	}
	
	public static boolean isDownKey(int keyCode) {
		if(keyCode == keyDown){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if menu item is selected
	 */
	public static boolean isSelectKey(int keyCode){
		// On QWERTY only line feed (10) or carriage return (13) selects, and keySelect is ignored.
		if(keyboardType == 3){
			if(keyCode == 13 || keyCode == 10){
				return true;
			}else{
				return false;
			}
		}
		if(keyCode == keySelect){
			return true;
		}
		return false;
	}
	
	public static boolean isPoundKey(int keyCode){
		// Uses the fixed Canvas constant, which no remap changes.
		if(keyCode == Canvas.KEY_POUND){
			return true;
		}
		return false;
	}

	public static boolean isBackKey(int keyCode) {
		// The -62 layout and applyKeyScale set keyBack to 0, after which only key code 0 matches.
		if(keyCode == keyBack){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true for the left soft key
	 */
	public static boolean isLeftSoftKey(int keyCode){
		// On QWERTY the digits 1 and 3 are typed characters, not soft keys.
		if(keyCode == keyLeftSoft || keyCode == 105
				|| keyCode == -202 || (keyCode == Canvas.KEY_NUM1 && keyboardType != 3)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true for the right soft key
	 */
	public static boolean isRightSoftKey(int keyCode){
		// Besides the mapped field, the codes 106 and -203 always match; KEY_NUM3 matches only off
		// QWERTY.
		if(keyCode == keyRightSoft || keyCode == 106
				|| keyCode == -203 || (keyCode == Canvas.KEY_NUM3 && keyboardType != 3)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the key deletes the character before the cursor
	 */
	public static boolean isClearKey(int keyCode) {
		if(keyboardType == 3){
			// On QWERTY only backspace (8) clears.
			if(keyCode == 8){
				return true;
			}else{
				return false;
			}
		}
		// On non-QWERTY keyboards the right soft key also clears.
		if(keyCode == keyClear || keyCode == keyRightSoft){
			return true;
		}
		return false;
	}

	public static MIDlet getMidlet() {
		return midlet;
	}
	
	/**
	 * Division with rounding
	 * @param value - dividend
	 * @return result = value / 1000 with proper rounding
	 */
	public static int divideRounded(int value){
		// Rounds half away from zero: 1499 gives 1, 1500 gives 2, -1499 gives remainder -499 and
		// -1, -1500 gives remainder -500 and -2; 0 takes the negative branch and returns 0.
		int remainder = value % 1000;
		int quotient = value / 1000;
		if(value > 0){
			if(remainder < 500){
				return quotient;
			}
			return quotient + 1;
		}
		if(remainder > -500){
			return quotient;
		}
		return quotient - 1;
	}
	
	public static InputStream openBorderStream(int fontSize, String border, String part, boolean warn) {
		// Path is /borders/<border>/<size>/<part>.png; a missing file is retried once at
		// defaultFontSize, and null is returned if that is missing too.
		InputStream in = midlet.getClass().getResourceAsStream(
				"/borders/"+border+"/"+fontSize+"/"+part+".png");
		if(in == null) {
			if(warn){
				System.err.println("WARNING: Can't read file: "+
						"/borders/"+border+"/"+fontSize+"/"+part+".png");
			}
			if(fontSize != defaultFontSize){
				return openBorderStream(defaultFontSize, border, part, warn);
			}
		}
		return in;
	}
	
	public static InputStream openImageStream(int fontSize, String resourcePath, String extension) {
		// Path is /<resourcePath>/<size><extension>, e.g. icons, 20 and .png give /icons/20.png;
		// unlike openBorderStream it always warns.
		InputStream in = midlet.getClass().getResourceAsStream(
				"/"+resourcePath+"/"+fontSize+extension);
		if(in == null) {
			System.err.println("WARNING: Can't read file: "+
					"/"+resourcePath+"/"+fontSize+extension);
			if(fontSize != defaultFontSize){
				return openImageStream(defaultFontSize, resourcePath, extension);
			}
		}
		return in;
	}

	public static InputStream openPngStream(int fontSize, String resourcePath) {
		return openImageStream(fontSize, resourcePath, ".png");
	}
	
	public static Image rotateImage(Image image, int transform) {
		// transform takes the Sprite TRANS_ constants accepted by Image.createImage.
		return Image.createImage(image, 0, 0, 
				image.getWidth(), image.getHeight(), transform);
	}

	private static char readChar(InputStream stream) throws IOException {
		// Two bytes, low byte first: 0x41 then 0x00 gives 'A'. Callers check available() so both
		// reads have data.
		return (char) (stream.read() | stream.read() << 8); 
	}
	
	private static String[] readLines(String path){
		InputStream in = midlet.getClass().getResourceAsStream(path);
		try{
			if(in == null){
				throw new IOException("Jar entry not found");
			}
			DataInputStream din = new DataInputStream(in);
			boolean headerChecked = false;
			Vector linesV = new Vector();
			// Loops while at least two bytes, one full char, remain.
			while(din.available() > 1) {
				char prev;
				prev = readChar(din);
				if(!headerChecked){
					headerChecked = true;
					// A matching mark is skipped by continue; any other first char is kept as the
					// start of the first line.
					if(prev != byteOrderMark){
						System.err.println("WARNING: unicode expected, jar entry "+path);
					}else{
						continue;
					}
				}
				StringBuffer sb = new StringBuffer();
				// Lines end at '\n', which is not stored; the inner check lets a final line
				// without a newline still be added.
				while(prev != '\n'){
					sb.append(prev);
					if(din.available() <= 1){
						break;
					}
					prev = readChar(in);
				}
				linesV.addElement(sb.toString());
			}
			
			// Returns null for a missing entry, a read error, or a file with no lines, e.g. only
			// the byte-order mark.
			if(linesV.size() > 0){
				String[] lines = new String[linesV.size()];
				linesV.copyInto(lines);
				return lines;
			}
		}catch(IOException ex){
			System.err.println("WARNING: jar entry not found ("+path+")");
			ex.printStackTrace();
		}finally{
			try{
				if(in != null){
					in.close();
				}
			}catch(IOException ex){}
		}
		return null;
	}
	
	private static String[] appendLines(String[] target, String path) {
		String[] lines;
		// A null result leaves target unchanged; otherwise target's lines come first, then the new
		// ones.
		if((lines = readLines(path)) == null){
			return target;
		}
		if(target != null){
			String[] tmp = new String[lines.length + target.length];
			System.arraycopy(target, 0, tmp, 0, target.length);
			System.arraycopy(lines, 0, tmp, target.length, lines.length);
			return tmp;
		}
		return lines;
	}
	
	/**
	 * Load keyboard maps from
	 * /keyboard.conf, /keyboard_locale.conf and /keyboard_digits.conf
	 */
	public static char[][] loadKeyboardMap(int keyboardType, String lang) {
		// Starting from an empty array means lines is never null, even if all three files are
		// missing.
		String[] lines = appendLines(new String[0], "/keyboard.conf");
		lines = appendLines(lines, "/keyboard_locale.conf");
		lines = appendLines(lines, "/keyboard_digits.conf");
		
		Hashtable keyMappings = new Hashtable(keyChars.length);
		String group = null;
		boolean skipGroup = false;
		for(int i=0; i<lines.length; i++){
			String line = lines[i];
			if(line.startsWith("[")){
				if(line.length() > 2){
					// [xxx] -> xxx
					group = line.substring(1, line.length()-1);
					// The keyboardType parameter is a bit mask: 1 ENG, 2 DIGITS, 4 SPACE, 8 OTHER,
					// 16 LOCALE, e.g. 3 enables ENG and DIGITS; any other group name is always
					// skipped.
					skipGroup = group.equals("ENG") ?
							((keyboardType & 1) == 0) :
								group.equals("DIGITS") ?
								((keyboardType & 2) == 0) :
									group.equals("SPACE") ? 
											((keyboardType & 4) == 0) : 
												group.equals("OTHER") ? 
														((keyboardType & 8)== 0) : 
															group.equals("LOCALE") ?
															((keyboardType & 16) == 0) : true;
				}else{
					// Headers of two characters or fewer, such as [], leave the current group
					// unchanged.
					System.err.println("WARNING: Ignore line \""+line+"\" in keyboard config(s)");
				}
			}else if(line.length() > 1 && group != null){
				// 1=.@-_?!
				Character key = new Character(line.charAt(0));
				Vector curr = (Vector) keyMappings.get(key);
				// The key's entry is created even when every character is skipped; such empty
				// lists become null rows below.
				if(curr == null){
					curr = new Vector();
					keyMappings.put(key, curr);
				}
				for(int j=1; j<line.length(); j++){
					Character c = new Character(line.charAt(j));
					if(skipGroup){
						// A skipped group still contributes characters that appear in lang.
						if(lang == null || lang.indexOf(c.charValue()) == -1){
							continue;
						}
					}
					// Duplicates across groups and files are dropped, keeping first-seen order.
					if(!curr.contains(c)){
						curr.addElement(c);
					}
				}
			}else{
				// Lines before any header or one character or shorter, including empty lines, are
				// ignored.
				System.err.println("WARNING: Ignore line "+(i+1)+" ("+line+") in keyboard config(s)");
			}
		}
		// Keys not in keyChars are dropped, and keys with no characters keep a null row, so
		// callers must handle null rows.
		char[][] keyMap = new char[keyChars.length][];
		
		for(int i=0; i<keyMap.length; i++){
			Vector curr = (Vector) keyMappings.get(new Character(keyChars[i]));
			if(curr == null || curr.size() <= 0){
				continue;
			}
			keyMap[i] = new char[curr.size()];
			for(int j=0; j<curr.size(); j++){
				keyMap[i][j] = ((Character) curr.elementAt(j)).charValue();
			}
		}
		
		return keyMap;
	}
	
	/**
	 * signum is 1 or -1. With -1, the soft keys are -21 and -22 and select is -20. Clear and back
	 * become 0.
	 */
	private static void applyKeyScale(int signum){
		// With signum 1 the soft keys become 21 and 22, select 20, left 2, right 5, up 1 and down
		// 6.
		keyLeftSoft = 21 * signum;
		keyRightSoft = 22 * signum;
		keySelect = 20 * signum;
		keyLeft = 2 * signum;
		keyRight = 5 * signum;
		keyUp = signum;
		keyDown = 6 * signum;
		keyClear = 0;
		keyBack = 0;
	}
	
	private static boolean isSymbianPlatform() {
		// Called only from the Nokia branch of init, where platform is not null.
		if(platform.indexOf("/sw_platform=S60") != -1){
			return true;
		}
		// this class is only present on Symbian devices
		try {
			Class.forName("com.symbian.gcf.NativeInputStream");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
