/*
 * Runs a MIDP game that hosts four canvas scenes and drives every menu between them with LCDUI
 * lists and forms. startApp loads saved settings, reads data.bin into dataBytes and starts a
 * BaseCanvas. initGame reads the menu strings from en.bin and sets up the scene classes, names and
 * commands. Each menu is built fresh and shown through show, which records a screen id in
 * screenState; commandAction switches on that id to decide what a command means. Scenes report
 * back through updateScore, paint, finishLevel and retryLevel, and key events are forwarded to
 * currentScene.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MHPS extends MIDlet implements CommandListener {
	private BaseCanvas gameCanvas;
	private List mainMenu;
	private List optionsList;
	private List characterList;
	private List actionList;
	private List difficultyList;
	private Form form;
	private Command okCommand;
	private Command backCommand;
	private Command resetCommand;
	/**
	 * The first count-4 entries of en.bin, filled by loadStrings and indexed directly by every
	 * menu builder.
	 */
	private String[] strings;
	/**
	 * Last string read by loadText. It is also what loadText returns when reading fails, and it is
	 * the body that showLevelInfo displays.
	 */
	private String text;
	/**
	 * Points per bonus unit for scenes 0 to 2, used as divisors in updateScore.
	 */
	private int[] pointValues;
	private String[] names;
	public BaseCanvas currentScene;
	/**
	 * Index into sceneClasses and names for the current or selected scene; 3 selects GameScreen,
	 * which startNewGame and finishLevel use.
	 */
	private int level;
	private Class[] sceneClasses;
	/**
	 * Set by startLevel. finishLevel reads it to return to GameScreen instead of the character
	 * list.
	 */
	public boolean fromBoard;
	public boolean lightsOn;
	public boolean soundOn;
	public boolean vibrationOn;
	private int highScore;
	public byte difficulty;
	public int bonus;
	public int totalPoints;
	private int lastScore;
	/**
	 * Extra score shown by paint, or the 9999 marker for a new high score.
	 */
	private int timeBonus;
	/**
	 * Id of the screen last passed to show; commandAction reads it to interpret commands.
	 */
	private int screenState;
	/**
	 * Start of each resource inside dataBytes, read from the header of data.bin.
	 */
	public int[] dataOffsets;
	public byte[] dataBytes;

	protected void destroyApp(boolean unconditional) {
		// Settings and high score are written only here, so a reset in the status screen lasts
		// only if the MIDlet is destroyed normally.
		persistState(false);
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	protected void pauseApp() {
		notifyPaused();
	}

	protected void startApp() {
		// startApp runs again when the MIDlet resumes from pauseApp: keep the running game
		if (dataBytes != null) {
			return;
		}
		System.gc();
		// Holds all of data.bin; loadData fills it and SpriteFrame decodes images from it.
		dataBytes = new byte[56657];
		System.gc();
		// Allocated and dropped again; the array is never used.
		byte[] memoryProbe = new byte[93000];
		System.gc();
		SpriteFrame.loaded = true;
		System.gc();
		// SpriteFrame reaches dataBytes and dataOffsets through this static reference.
		BaseCanvas.game = this;
		System.gc();
		ShooterGameCanvas.firstRun = true;
		System.gc();
		Tile.soundEnabled = true;
		System.gc();
		GameScreen.firstRun = true;
		System.gc();
		MemoryGame.firstRun = true;
		System.gc();
		LaneGameCanvas.firstRun = true;
		System.gc();
		memoryProbe = null;
		System.gc();
		// First-run defaults; persistState(true) below replaces them when a saved record exists.
		soundOn = true;
		vibrationOn = false;
		setLights(true);
		highScore = 0;
		persistState(true);
		try {
			currentScene = (BaseCanvas) Class.forName("BaseCanvas").newInstance();
		} catch (Exception ex) {
		}
		Display.getDisplay(this).setCurrent(currentScene);
		loadData();
		currentScene.startThread();
	}

	public void initGame() {
		// strings must be loaded before backCommand is built, because its label is strings[10].
		currentScene.loadSounds();
		loadStrings();
		names = new String[4];
		// Slot i matches names[i] and, for 0 to 2, pointValues[i]; slot 3 is the scene that
		// startNewGame launches.
		sceneClasses = new Class[4];
		try {
			sceneClasses[0] = Class.forName("ShooterGameCanvas");
			sceneClasses[1] = Class.forName("LaneGameCanvas");
			sceneClasses[2] = Class.forName("MemoryGame");
			sceneClasses[3] = Class.forName("GameScreen");
		} catch (Exception ex) {
		}
		names[0] = "Moortrooper";
		names[1] = "Incubator";
		names[2] = "Moorcards";
		names[3] = "Moorhuhn Playsuit";
		pointValues = new int[3];
		pointValues[0] = 75;
		pointValues[1] = 60;
		pointValues[2] = 120;
		okCommand = new Command("Ok", Command.OK, 1);
		backCommand = new Command(strings[10], Command.BACK, 1);
		currentScene.stopRunning();
	}

	public void returnToMenu() {
		buildMainMenu();
		currentScene = null;
		show(mainMenu, 2);
	}

	/**
	 * Screen changes made here keep screenState in step with the displayed screen.
	 */
	private void show(Displayable screen, int screenId) {
		Display.getDisplay(this).setCurrent(screen);
		screenState = screenId;
	}

	private void buildMainMenu() {
		// Entry order maps to commandAction case 2: 0 difficulty then new game, 1 character
		// select, 2 status, 3 rules, 4 about, 5 options, 6 quit.
		mainMenu = new List("Moorhuhn Playsuit", List.IMPLICIT);
		mainMenu.append(strings[0], null);
		mainMenu.append(strings[1], null);
		mainMenu.append(strings[4], null);
		mainMenu.append(strings[2], null);
		mainMenu.append(strings[9], null);
		mainMenu.append(strings[3], null);
		mainMenu.append(strings[5], null);
		mainMenu.setCommandListener(this);
	}

	protected void showCharacterSelect() {
		System.gc();
		// Only the first three names are offered; index 3 is reached through startNewGame.
		characterList = new List(strings[6], List.IMPLICIT);
		characterList.append(names[0], null);
		characterList.append(names[1], null);
		characterList.append(names[2], null);
		characterList.addCommand(backCommand);
		characterList.setCommandListener(this);
		show(characterList, 4);
	}

	private void showAbout() {
		form = null;
		System.gc();
		form = new Form(strings[9]);
		form.append(loadText(4));
		form.addCommand(backCommand);
		form.setCommandListener(this);
		show(form, 14);
	}

	private void showRules() {
		form = null;
		System.gc();
		form = new Form(strings[2]);
		form.append(loadText(3));
		form.addCommand(backCommand);
		form.setCommandListener(this);
		show(form, 5);
	}

	/**
	 * Shows three toggles pre-set from the current flags. When opened from the in-game menu (state
	 * 12), it becomes state 17, so Back returns to that menu and not to the main menu.
	 */
	protected void showOptions() {
		System.gc();
		String[] optionLabels = new String[3];
		for (int i = 0; i < 3; i++) {
			optionLabels[i] = strings[(11 + i)];
		}
		optionsList = new List(strings[3], List.MULTIPLE, optionLabels, null);
		optionsList.addCommand(backCommand);
		optionsList.setCommandListener(this);
		optionsList.setSelectedIndex(0, lightsOn);
		optionsList.setSelectedIndex(1, soundOn);
		optionsList.setSelectedIndex(2, vibrationOn);
		show(optionsList, screenState == 12 ? 17 : 3);
	}

	private void showDifficulty() {
		System.gc();
		difficultyList = new List(strings[16], List.IMPLICIT);
		difficultyList.append(strings[19], null);
		difficultyList.append(strings[20], null);
		difficultyList.append(strings[21], null);
		difficultyList.addCommand(backCommand);
		difficultyList.setCommandListener(this);
		show(difficultyList, 11);
	}

	private void quit() {
		destroyApp(true);
	}

	/**
	 * From the character list, the menu has two entries plus Back (state 7). In game it has four
	 * entries, resume, rules, options and quit, and no Back (state 12).
	 */
	private void showLevelMenu(int levelIndex, boolean fromCharacterList) {
		System.gc();
		actionList = new List(names[levelIndex], List.IMPLICIT);
		actionList.append(fromCharacterList ? strings[7] : strings[14], null);
		actionList.append(strings[2], null);
		if (fromCharacterList) {
			actionList.addCommand(backCommand);
		} else {
			actionList.append(strings[3], null);
			actionList.append(strings[15], null);
		}
		actionList.setCommandListener(this);
		show(actionList, fromCharacterList ? 7 : 12);
	}

	/**
	 * Shows text. When fromBoard is set, it adds a line giving the pointValues rate for the level.
	 */
	private void showLevelInfo(int levelIndex) {
		form = null;
		System.gc();
		form = new Form(strings[2]);
		String s = text;
		if (fromBoard) {
			s += "1 " + strings[22] + " = " + pointValues[levelIndex] + " " + strings[23];
		}
		form.append(s);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		show(form, 8);
	}

	private void showStatus() {
		System.gc();
		form = new Form(strings[4]);
		form.append(strings[24] + ": " + highScore);
		// The reset command is offered only when there is a non-zero score to clear.
		if (highScore != 0) {
			resetCommand = new Command(strings[8], Command.OK, 1);
			form.addCommand(resetCommand);
		}
		form.addCommand(backCommand);
		form.setCommandListener(this);
		show(form, 9);
	}

	/**
	 * Each case is the screen id set by show. Most Back paths drop the screen's reference and
	 * rebuild the main menu, so only one menu object is held at a time.
	 */
	public void commandAction(Command command, Displayable displayable) {
		int idx = -1;
		switch (screenState) {
		case 2:
			idx = mainMenu.getSelectedIndex();
			// Any valid selection frees the menu before the chosen screen is built.
			if (idx < 8 && idx >= 0) {
				mainMenu = null;
				System.gc();
			}
			switch (idx) {
			case 0:
				showDifficulty();
				return;
			case 1:
				showCharacterSelect();
				return;
			case 2:
				showStatus();
				return;
			case 3:
				showRules();
				return;
			case 4:
				showAbout();
				return;
			case 5:
				showOptions();
				return;
			case 6:
				quit();
				return;
			}
			return;
		case 3:
			// Toggles take effect only when leaving with Back; the flags follow the list order of
			// lights, sound and vibration.
			if (command == backCommand) {
				boolean[] flags = new boolean[3];
				optionsList.getSelectedFlags(flags);
				setLights(flags[0]);
				soundOn = flags[1];
				vibrationOn = flags[2];
				optionsList = null;
				System.gc();
				buildMainMenu();
				show(mainMenu, 2);
			}
			return;
		case 4:
			if (command == backCommand) {
				characterList = null;
				System.gc();
				buildMainMenu();
				show(mainMenu, 2);
				return;
			}
			// Remembered in level so the level menu, startLevel and showLevelInfo all use the same
			// scene.
			level = characterList.getSelectedIndex();
			if (level >= 0 && level < 3) {
				showLevelMenu(level, true);
			}
			return;
		case 5:
			if (command == backCommand) {
				form = null;
				System.gc();
				buildMainMenu();
				show(mainMenu, 2);
			}
			return;
		case 7:
			if (command == backCommand) {
				actionList = null;
				System.gc();
				showCharacterSelect();
				show(characterList, 4);
				return;
			}
			idx = actionList.getSelectedIndex();
			actionList = null;
			System.gc();
			// Only the two entries of the state-7 menu are handled: 0 plays the scene, 1 shows its
			// text.
			if (idx >= 2 || idx < 0) { return; }
			switch (idx) {
			case 0:
				startLevel(level, false);
				return;
			case 1:
				text = loadText(level);
				showLevelInfo(level);
				return;
			}
			return;
		case 8:
			// The form is dropped before the command is checked. Back returns to the in-game menu
			// while a scene exists, and to the character-list menu otherwise.
			form = null;
			System.gc();
			if (command != backCommand) { return; }
			if (currentScene != null) {
				showLevelMenu(level, false);
				return;
			}
			showLevelMenu(level, true);
			return;
		case 9:
			if (command == backCommand) {
				form = null;
				resetCommand = null;
				System.gc();
				buildMainMenu();
				show(mainMenu, 2);
				return;
			}
			// The screen is redrawn in place: the old score line is removed and a zero line is
			// appended.
			if (command == resetCommand) {
				form.delete(0);
				highScore = 0;
				form.removeCommand(resetCommand);
				form.append(strings[24] + ":     " + 0);
			}
			return;
		case 11:
			if (command == backCommand) {
				difficultyList = null;
				System.gc();
				buildMainMenu();
				show(mainMenu, 2);
				return;
			}
			idx = difficultyList.getSelectedIndex();
			if (idx < 3 && idx >= 0) {
				difficultyList = null;
				System.gc();
				difficulty = (byte) idx;
				startNewGame();
			}
			return;
		case 12:
			// Implicit-list selections arrive as List.SELECT_COMMAND, whose type is SCREEN.
			if (command.getCommandType() == Command.SCREEN) {
				idx = actionList.getSelectedIndex();
				if (idx >= 4 || idx < 0) { return; }
				actionList = null;
				System.gc();
				switch (idx) {
				case 0:
					// screenState is still 12, so startLevel resumes the existing scene and
					// ignores the -1 index.
					startLevel(-1, fromBoard);
					return;
				case 1:
					showLevelInfo(level);
					return;
				case 2:
					showOptions();
					return;
				case 3:
					fromBoard = false;
					// The paused scene is stopped and released before the menu is built.
					currentScene.stopRunning();
					currentScene = null;
					System.gc();
					buildMainMenu();
					show(mainMenu, 2);
					return;
				}
			}
			return;
		case 14:
			if (command == backCommand) {
				form = null;
				System.gc();
				buildMainMenu();
				show(mainMenu, 2);
			}
			return;
		case 17:
			if (command == backCommand) {
				boolean[] flags = new boolean[3];
				optionsList.getSelectedFlags(flags);
				setLights(flags[0]);
				soundOn = flags[1];
				vibrationOn = flags[2];
				optionsList = null;
				System.gc();
				showLevelMenu(level, false);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Resets the run totals and GameScreen's position, then starts scene 3.
	 */
	public void startNewGame() {
		level = 3;
		bonus = 0;
		totalPoints = 0;
		GameScreen.position = 0;
		startLevel(3, false);
	}

	public void startLevel(int levelIndex, boolean fromBoard) {
		this.fromBoard = fromBoard;
		// Coming from the in-game menu, the paused scene is resumed. Otherwise, a new instance of
		// sceneClasses[levelIndex] is created and every menu is released first.
		if (screenState == 12) {
			form = null;
			System.gc();
			currentScene.resumeGame();
		} else {
			try {
				currentScene = (BaseCanvas) sceneClasses[levelIndex].newInstance();
			} catch (Exception ex) {
			}
			mainMenu = null;
			optionsList = null;
			characterList = null;
			actionList = null;
			difficultyList = null;
			form = null;
			level = levelIndex;
			text = loadText(levelIndex);
			System.gc();
			currentScene.startThread();
		}
		// State 10 marks the game canvas as shown, which makes commandAction ignore commands until
		// a menu is shown again.
		show(currentScene, 10);
	}

	public void retryLevel() {
		showLevelMenu(level, false);
		// Set again after showLevelMenu so the resume path in startLevel is taken.
		screenState = 12;
	}

	/**
	 * In scene 3, only a completed run can raise highScore. In other scenes, points are added to
	 * totalPoints, and bonus units come from dividing by pointValues[level]. For example, scene 0
	 * with a score of 200 gives 200/75 = 2.
	 */
	public void updateScore(int currentScore, int extraScore, boolean completed) {
		if (level == 3) {
			timeBonus = 0;
			if (completed) {
				if (currentScore > highScore) {
					highScore = currentScore;
					// 9999 tells paint that a new high score was set
					timeBonus = 9999;
				}
			}
		} else {
			totalPoints += currentScore;
			if (completed) {
				totalPoints += extraScore;
			} else {
				extraScore = 0;
			}
			if (level != 2) {
				bonus = currentScore / pointValues[level];
			} else if (completed) {
				bonus = (currentScore + extraScore) / pointValues[2];
			} else {
				// An unfinished scene 2 first loses 75 points. For example, a score of 100 gives
				// 25/120 = 0, which becomes -1 below.
				bonus = (currentScore - 75) / pointValues[2];
			}
			// A quotient of zero or less drops by one, so a weak result is at least -1 and never
			// 0. The result is then clamped to -3..3; for example, 600/60 = 10 becomes 3.
			if (bonus <= 0) {
				--bonus;
			}
			if (bonus < -3) {
				bonus = -3;
			}
			if (bonus > 3) {
				bonus = 3;
			}
			// This is zero when the scene was not completed, because extraScore was cleared above.
			timeBonus = extraScore;
		}
		lastScore = currentScore;
	}

	/**
	 * Draws the result text from the values stored by updateScore. Scene 3 shows the score and,
	 * after a new record, the record label; other scenes show the score, extra points and bonus.
	 */
	public void paint(Graphics g) {
		if (level == 3) {
			if (timeBonus == 9999) {
				g.drawString(strings[24], 0, 89, Graphics.BASELINE | Graphics.LEFT);
			}
			g.drawString(strings[17] + ": " + lastScore, 0, 64, Graphics.BASELINE | Graphics.LEFT);
		} else {
			g.drawString(strings[17] + " : " + lastScore, 0, 58, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(strings[25] + " : " + timeBonus, 0, 80, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(strings[18] + " : " + bonus, 0, 102, Graphics.BASELINE | Graphics.LEFT);
		}
	}


	/**
	 * Stops and releases the scene. It then returns to the main menu when boardOver is set,
	 * restarts GameScreen when the scene was launched with fromBoard, and otherwise shows the
	 * character list.
	 */
	public void finishLevel(boolean boardOver) {
		screenState = 1;
		level = 3;
		currentScene.stopRunning();
		currentScene = null;
		// Yielding lets other threads, including the stopped scene's, run while the collector
		// frees the old scene before the next screen is built.
		for (int i = 0; i < 100; ++i) {
			Thread.yield();
			System.gc();
		}
		if (boardOver) {
			returnToMenu();
		} else if (fromBoard) {
			fromBoard = false;
			// screenState is 1 here, so startLevel creates a fresh GameScreen instead of resuming.
			startLevel(3, false);
		} else {
			showCharacterSelect();
		}
	}

	public void keyPressed(int keyCode) {
		// Key events go straight to the active scene; currentScene must be non-null here.
		currentScene.keyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		currentScene.keyReleased(keyCode);
	}

	public void keyRepeated(int keyCode) {
		currentScene.keyRepeated(keyCode);
	}

	private void setLights(boolean lightsOn) {
		this.lightsOn = lightsOn;
		// Sets the backlight to full brightness or off.
		DeviceControl.setLights(0, lightsOn ? 100 : 0);
	}


	/**
	 * Skips count+index-5 strings and returns the next one, so the text comes from entry
	 * count-5+index of en.bin. With 30 entries, loadText(3) skips 28 and returns entry 28.
	 */
	private String loadText(int index) {
		try {
			DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("en.bin"));
			byte[] t = new byte[1];
			dataInput.read(t);
			// The first byte of en.bin is the number of strings that follow, each in readUTF
			// format.
			int totalEntries = t[0];
			for (int i = 0; i < totalEntries + index - 5; ++i) {
				text = DataInputStream.readUTF(dataInput);
			}
			text = DataInputStream.readUTF(dataInput);
			dataInput.close();
			dataInput = null;
		} catch (Exception ex) {
		}
		return text;
	}

	/**
	 * Reads the leading count-4 strings into strings. For example, a count of 30 gives
	 * strings[0..25].
	 */
	private void loadStrings() {
		try {
			DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("en.bin"));
			byte[] t = new byte[1];
			dataInput.read(t);
			int totalEntries = t[0];
			t = null;
			strings = new String[totalEntries - 4];
			for (int i = 0; i < totalEntries - 4; ++i) {
				strings[i] = DataInputStream.readUTF(dataInput);
			}
			dataInput.close();
		} catch (Exception ex) {
		}
	}

	private void loadData() {
		try {
			InputStream dataInput = getClass().getResourceAsStream("data.bin");
			// Reads until the stream ends or dataBytes is full; a zero-length request at a full
			// buffer returns 0 and ends the loop.
			for (int n = 0, read; (read = dataInput.read(dataBytes, n, dataBytes.length - n)) > 0; n += read) {
			}
			dataInput.close();
			dataInput = null;
			System.gc();
			// Entry count in the first two bytes, then one 16-bit offset per entry
			int k = (dataBytes[0] << 8) + dataBytes[1];
			dataOffsets = new int[k];
			for (int i = 0; i < k; ++i) {
				// The high byte is sign-extended, so negative results are lifted back into
				// 0..65535. For example, 0x9C and 0x40 give -25536, which becomes 40000.
				dataOffsets[i] = dataBytes[(i + 1 << 1)] << 8 | dataBytes[(i + 1 << 1) + 1] & 255;
				if (dataOffsets[i] < 0) {
					dataOffsets[i] = 65536 + dataOffsets[i];
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Record 1 holds five bytes: the sound, vibration and light flags as 0 or 1, then the high
	 * score in little-endian order.
	 */
	private void persistState(boolean load) {
		try {
			RecordStore store = RecordStore.openRecordStore("MHPS", true);
			if (load) {
				if (store.getNumRecords() != 0) {
					byte[] bytes = new byte[5];
					store.getRecord(1, bytes, 0);
					soundOn = bytes[0] == 1;
					vibrationOn = bytes[1] == 1;
					setLights(bytes[2] == 1);
					// For example, bytes 44 and 1 give 44 | 256 = 300.
					highScore = (bytes[3] & 255 | bytes[4] << 8);
				}
			} else {
				byte[] bytes = new byte[5];
				bytes[0] = (byte) (soundOn ? 1 : 0);
				bytes[1] = (byte) (vibrationOn ? 1 : 0);
				bytes[2] = (byte) (lightsOn ? 1 : 0);
				bytes[3] = (byte) (highScore & 255);
				bytes[4] = (byte) (highScore >> 8);
				// The single record is overwritten once it exists; an empty store gets its first
				// record added.
				if (store.getNumRecords() == 1) {
					store.setRecord(1, bytes, 0, 5);
				} else {
					store.addRecord(bytes, 0, 5);
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}
