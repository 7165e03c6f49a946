import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceUtil extends Canvas implements Runnable {
	public static int defaultRenderType = 0;
	public static Graphics graphics;
	public static Display display = null;
	public static boolean running;
	public static boolean pauseRequested = false;
	public static boolean exitRequested = false;
	public static long frameTick;
	public static int keyCode;
	public static int keyFlags;
	public static int keyRepeat;
	public static Sprite[] sprites;
	public static int loadStep;
	static int dialogStep;
	static byte[] resourceBuffer;
	static int clipX;
	static int clipY;
	static int resourceSize;
	static Unit[] units;
	static Actor[] actors;
	static Actor actor;
	static Actor[] extraActors;
	static long startTime;
	static short[] matchStats;
	static Cursor cursor;
	static int unitCount;
	static Image bufferImage;
	static Image logoImage;
	static Image fontImage;
	static int scrollRow;
	static int confirmStep;
	static int scrollOffset = 0;
	static int scrollTarget = 0;
	static int awaySelection;
	static int choiceA;
	static int matchMode;
	static int mode;
	public static int countdown;
	public static int commandPhase;
	public static boolean soundEnabled = true;
	static int bestIndex;
	static final int[][] HAIR_COLORS = { { -12309727, -13624056 }, { -7242240, -9940736 }, { -7322074, -10670080 },
			{ -6780110, -9352929 }, { -14188455, -15708876 } };
	static final int[][] SKIN_COLORS = {
			{ -1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044 },
			{ -2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165 } };
	static int chosenSlot;
	public static int commandX = commandStart;
	public static boolean transferActive;
	public static int commandY;
	static int creditsY = 38144;
	static int creditsLoops;
	static String[] strings;
	public static byte[] cellTable;
	public static int screen;
	public static int selection;
	public static boolean needsRepaint = true;
	public static short[] scores;
	public static int lives = 74;
	static int messageIndex;
	public static boolean match;
	public static int difficulty;
	public static int matchResult = 0;
	public static int awayScore = 0;
	public static int maxRounds = 2;
	public static int resultTicks = 0;
	public static boolean resultShown;
	static int endResult;
	public static int lastSlot = -1;
	public static int paletteIndex;
	public static int energy = 100;
	public static int dialogMode;
	public static boolean staticDrawn;
	public static final int[] optionGlyphs = { 10, 11, 9 };
	public static boolean wrapText = true;
	static boolean highlightText;
	static int dialogTimerA;
	static int dialogTimerB;
	static int dialogTimerC;
	static int dialogTimerD;
	static boolean hasPending;
	static int activeTimeline;
	public static String none;
	public static String[] labels = new String[4];
	static byte[] saveData;
	public static int currentTeam;
	public static byte[][] mapData2;
	public static final int[][] orderIndex;
	public static final int[][] colOffsets;

	private static void drawTeamSelect() {
		drawScreenBody(false);
		fillBox(0, -1, 0, 20, 128, 40);
		sprites[13].drawFrame(graphics, 5, 18, 46, 0, 0, 0, 0, -1);
		drawSpriteFrame(6, 0, frameTick, 18, 46, 0, -1);
		for (int i = 0; i < 4; i++) {
			drawText(strings[colOffsets[currentTeam][i]], 74, 23 + i * 10, 8224);
			fillBox(0x676767, -1, 75, 23 + i * 10 + 0, 50, 5);
			// Stats are percentages of the 50 px bar: 80 draws 40 px.
			fillBox(0x2dd300, -1, 75, 23 + i * 10 + 0, saveData[82 + currentTeam * 13 + orderIndex[currentTeam][i]] * 50 / 100, 5);
		}
		fillBox(0, -1, 0, 65, 128, 52);
		drawText(strings[208], 64, 68, 16);
		drawText(strings[329 + saveData[105]], 64, 76, 17);
		drawText(strings[329 + saveData[118]], 64, 86, 17);
		drawText(strings[209], 64, 96, 16);
		drawText(strings[329 + saveData[131]], 64, 106, 17);
		// The marker rows line up with the three preset names drawn above.
		int value = currentTeam == 1 ? 76 : currentTeam == 2 ? 86 : 106;
		sprites[13].drawFrame(graphics, 1, 17, value - 4, 0, 0, 0, 0, -1);
		sprites[13].drawFrame(graphics, 2, 111, value - 4, 0, 0, 0, 0, -1);
		if (keyPressed(0x100000)) {
			setScreen(81, 0);
		} else if (keyPressed(2105360)) {
			// Each name goes into a 9-byte field at 37, 46 or 55. Only the low byte of each char
			// is stored, and bytes past the name keep their old values.
			labels[1] = strings[329 + saveData[105]];
			for (int i = 0; i < labels[1].length(); i++) {
				saveData[37 + i] = (byte) labels[1].charAt(i);
			}
			labels[2] = strings[329 + saveData[118]];
			for (int i = 0; i < labels[2].length(); i++) {
				saveData[46 + i] = (byte) labels[2].charAt(i);
			}
			labels[3] = strings[329 + saveData[131]];
			for (int i = 0; i < labels[3].length(); i++) {
				saveData[55 + i] = (byte) labels[3].charAt(i);
			}
			releaseSprite(6);
			releaseSprite(7);
			releaseSprite(8);
			releaseSprite(9);
			setScreen(79, 0);
			saveData[17] = 1;
			loadSave(true);
		} else if (keyPressed(1025)) {
			// Cycles teams 1..3; team 0 is never reached from this screen.
			currentTeam--;
			if (currentTeam == 0) {
				currentTeam = 3;
			}
			refreshTeamStats();
		} else if (keyPressed(65538)) {
			currentTeam++;
			if (currentTeam == 4) {
				currentTeam = 1;
			}
			refreshTeamStats();
		} else if (keyPressed(20492)) {
			int value_arg_1 = keyPressed(16392) ? 1 : -1;
			byte b = saveData[82 + currentTeam * 13 + 10];
			int value_arg_2;
			if (currentTeam < 3) {
				// Teams 1 and 2 never share a preset. At most four of the ten values are skipped,
				// so the search below always ends.
				byte b2 = saveData[82 + (currentTeam == 1 ? 2 : 1) * 13 + 10];
				// skip the other team's preset and the reserved presets 3..5
				for (value_arg_2 = ((b - 1 + value_arg_1 + 10) % 10 + 1);
					 value_arg_2 == b2 || (value_arg_2 >= 3 && value_arg_2 <= 5);
					 value_arg_2 = ((value_arg_2 - 1 + value_arg_1 + 10) % 10 + 1)) {}
			} else {
				// Team 3 only cycles presets 3..5: preset 5 stepped up gives 6 % 3 + 3 = 3, and
				// preset 3 stepped down gives 2 % 3 + 3 = 5.
				value_arg_2 = (b - 3 + value_arg_1 + 3) % 3 + 3;
			}
			for (int i = 0; i < 13; i++) {
				// Presets are numbered from 1, so preset p copies row p-1 over the whole 13-byte
				// record at 82 + team*13.
				saveData[82 + currentTeam * 13 + i] = mapData2[value_arg_2 - 1][i];
			}
			// Byte 10 of a record holds its preset number, so 105, 118 and 131 are the preset
			// bytes of teams 1, 2 and 3.
			saveData[82 + currentTeam * 13 + 10] = (byte) value_arg_2;
			// Bit 1 of byte 81 means some team in 0..3 has skin byte 0, and bit 2 means some team
			// has 1. Every path that changes a skin byte rebuilds it.
			saveData[81] = 0;
			for (int i = 0; i < 4; i++) {
				if (saveData[82 + i * 13 + 2] == 0) {
					saveData[81] |= 1;
				} else if (saveData[82 + i * 13 + 2] == 1) {
					saveData[81] |= 2;
				}
			}
			refreshTeamStats();
		}
		drawSoftkeys(true, 74, 75);
	}

	private static void randomizeTeam() {
		saveData[82 + currentTeam * 13 + 0] = (byte) Actor.random(0, 4);
		saveData[82 + currentTeam * 13 + 1] = (byte) Actor.random(0, 5);
		saveData[82 + currentTeam * 13 + 2] = (byte) Actor.random(0, 2);
		loadSave(true);
		drawTeamHeader();
		refreshTeamStats();
		saveData[81] = 0;
		for (int i = 0; i < 4; i++) {
			if (saveData[82 + i * 13 + 2] == 0) {
				saveData[81] |= 1;
			} else if (saveData[82 + i * 13 + 2] == 1) {
				saveData[81] |= 2;
			}
		}
	}

	private static void updateTeamEditor() {
		drawScreenBody(false);
		// The first frame only loads and recolours the sprites; drawing starts on the next frame.
		if (sprites[6] == null) {
			loadSprites();
			refreshTeamStats();
			return;
		}
		int i = getMenuSize(screen, 5);
		drawText(labels[currentTeam], 64, 20, 16);
		fillBox(0, -1, 0, 70, 128, 79);
		if (currentTeam == 0) {
			drawTitle(strings[236] + " 2/3");
		} else {
			drawTitle(strings[208] + "-" + currentTeam + "   2/3");
		}
		if (selection <= 2) {
			sprites[13].drawFrame(graphics, 1, 24, 42, 0, 0, 0, 0, -1);
			sprites[13].drawFrame(graphics, 2, 104, 42, 0, 0, 0, 0, -1);
		}
		fillBox(0, -1, 46, 30, 37, 36);
		sprites[13].drawFrame(graphics, 5, 64, 53, 0, 0, 0, 0, -1);
		drawSpriteFrame(6, 0, frameTick, 64, 53, 0, -1);
		drawMenu(0);
		if (keyPressed(0x200000)) {
			setScreen(67, 0);
			return;
		}
		if (keyPressed(0x100000)) {
			if (currentTeam == 0) {
				setScreen(61, 0);
				return;
			}
			setScreen(61, 0);
			return;
		}
		// Menu row 3 rerolls the record instead of stepping a value.
		if (keyPressed(0x2010) && selection == 3) {
			randomizeTeam();
			return;
		}
		if (keyPressed(20492)) {
			int i2 = keyPressed(8 | 16384) ? 1 : -1;
			int i3 = 82 + currentTeam * 13;
			if (selection == 0) {
				// Steps the style byte through 0..3 in either direction. The added constants sum
				// to 12, a multiple of 4, so the operand stays non-negative: 0 with a step of -1
				// gives 11 % 4 = 3.
				saveData[i3 + 0] = (byte) (((saveData[i3 + 0] + (10 * 6 / 15) - 1 + i2 + (5 + 2 + 2)) % 4));
				drawTeamHeader();
			} else if (selection == 1 && saveData[i3 + 0] != 0) {
				// The constants add 10, a multiple of 5, so the colour index wraps through 0..4,
				// matching the five HAIR_COLORS rows: 0 minus one gives 9 % 5 = 4.
				saveData[i3 + 1] = (byte) (((saveData[i3 + 1] + (30 / 5) + i2 + 4) % 5));
				drawTeamHeader();
			} else if (selection == 2) {
				// Adding 2 before % 2 flips the skin byte between 0 and 1 in either direction,
				// matching the two SKIN_COLORS rows.
				saveData[i3 + 2] = (byte) (((saveData[i3 + 2] + (0 + 1) + i2 + (1 + 0)) % 2));
				refreshTeamStats();
				saveData[81] = 0;
				for (int i4 = 0; i4 < 4; i4++) {
					if (saveData[82 + i4 * 13 + 2] == 0) {
						saveData[81] |= 1;
					} else if (saveData[82 + i4 * 13 + 2] == 1) {
						saveData[81] |= 2;
					}
				}
			}
		} else if (keyPressed(1025)) {
			// Adding the menu size keeps the operand positive, so selection wraps within
			// 0..size-1.
			selection = (selection + i - 1) % i;
		} else if (keyPressed(65538)) {
			selection = (selection + i + 1) % i;
		}
	}

	private static void setSpriteColors(int i, int i2) {
		for (int i3 = 0; i3 < 2; i3++) {
			// Palette entries 8 and 9 take the two shades of the chosen hair colour.
			sprites[i].palette[2 * 4 + i3] = HAIR_COLORS[i2][i3];
		}
	}

	private static void drawTeamHeader() {
		int y_lvl = 19 + saveData[82 + currentTeam * 13 + 0];
		setSpriteColors(6, saveData[82 + currentTeam * 13 + 1]);
		sprites[6].remapModule(0, y_lvl, y_lvl, -1, false);
		sprites[6].remapAnim(6, 19, 19, y_lvl);
	}

	private static void refreshTeamStats() {
		byte b = saveData[82 + currentTeam * 13 + 2];
		applyPalette(6, 0, b);
		drawTeamHeader();
		applyPalette(6 + saveData[22 + 54], saveData[22 + 55], b);
		updateSlotA();
		// A byte 79 value of 0 selects sprite 6; any other value n selects sprite 9 + n - 1, so 1
		// gives 9.
		applyPalette(saveData[22 + 57] == 0 ? 6 : 9 + saveData[22 + 57] - 1, saveData[22 + 58], b);
		updateSlotB();
	}

	private static void applyPalette(int i, int i2, int i3) {
		for (int i4 = 0; i4 < 4 + 4; i4++) {
			// Writes eight skin shades into palette row i2, which starts at i2 * rows.
			sprites[i].palette[i2 * sprites[i].rows + 0 + i4] = SKIN_COLORS[i3][i4];
		}
	}

	private static void drawStaticNoise() {
		staticDrawn = true;
		// lives starts at 74 and drops by 28 per frame (74, 46, 18, -10), then is pinned at 0.
		if (lives > 0) {
			fillBox(0, -1, 0, 0, 128, 149);
			lives -= 28;
		} else {
			lives = 0;
		}
		// The clip is a band centred on row 74 that widens as lives shrinks: 46 gives rows
		// 46..101.
		setClip(graphics, 0, lives, 128, (74 - lives) * 2);
		int stripHeight;
		for (int i = 0; i < 149; i += stripHeight) {
			int i2;
			// A step of 0 becomes 1 so the shade always moves; the offset is kept within 0..14.
			if ((i2 = Actor.random(-3, 3)) == 0) {
				i2 = 1;
			}
			scrollOffset += i2;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			} else if (scrollOffset > 14) {
				scrollOffset = 14;
			}
			stripHeight = Actor.random(3, 12);
			int[] iArr = (paletteIndex == 1) ? Palette.ramp1 : (paletteIndex == 2) ? Palette.ramp2 : Palette.ramp3;
			graphics.setColor(iArr[scrollOffset < 0 ? 0 : scrollOffset]);
			// The last strip is cut so it ends at the screen height of 149.
			if (i + stripHeight > 149) {
				stripHeight = 149 - i;
			}
			fillArea(0, i, 128, stripHeight);
		}
	}

	// Marks a slot of the current mode once and opens its dialog
	static void selectSlot(int i) {
		// Only modes 32, 1 and 4 have slots, based at bytes 8, 11 and 14. A slot already set, or
		// an open dialog, leaves everything unchanged.
		if ((mode == 32 || mode == 1 || mode == 4) && chosenSlot == -1) {
			int i2 = mode == 32 ? 8 : mode == 1 ? 8 + 3 : 8 + 6;
			if (saveData[i2 + i] == 0) {
				saveData[i2 + i] = (byte) 1;
				loadSave(true);
				dialogMode = 2;
				chosenSlot = i;
				actors[1].setAnimation(0, actors[1].facing);
				match = false;
			}
		}
	}

	private static boolean drawDialogFrame(boolean z) {
		// While the opening animation plays, all dialog timers are zeroed. The method returns true
		// only once state 1 is reached.
		if (actors[1].animState == 0) {
			if (actors[1].animEnded) {
				actors[1].setAnimation(1, actors[1].facing);
			}
			endResult = 0;
			dialogTimerD = 0;
			dialogTimerC = 0;
			dialogTimerB = 0;
			dialogTimerA = 0;
			hasPending = false;
		}
		// In 8.8 fixed point, the actor stands 117/256 px right of the clip centre and 74 px down.
		actors[1].posX = ((clipX + 64) << 8) + 117;
		actors[1].posY = (clipY + 74) << 8;
		actors[1].paint(graphics, true);
		if (z) {
			sprites[11].drawFrame(graphics, 2, 117, 142, 0, 0, 0, 0, -1);
		}
		if (actors[1].animState == 1) {
			return true;
		}
		return false;
	}

	private static void handleResultDialog() {
		dialogMode = 2;
		fillBox(0, -1, 0, 0, 128, 22);
		fillBox(0, -1, 0, 127, 128, 22);
		if (drawDialogFrame(true)) {
			highlightText = true;
			drawText(strings[218 + chosenSlot], 31, 132, 1107304704);
			highlightText = false;
		}
		drawSoftkeys(true, -1, 80);
		// Closing needs 0x100000, or 0x2010 once hasPending is set. Pressing 0x2010 earlier only
		// sets dialogTimerA to dialogTimerB.
		if (keyPressed(0x100000) || (keyPressed(0x2010) && hasPending)) {
			endResult = 0;
			dialogMode = 0;
			chosenSlot = -1;
			if (lastSlot < 0) {
				match = true;
				return;
			}
		} else if (keyPressed(0x2010) && !hasPending) {
			dialogTimerA = dialogTimerB;
		}
	}

	private static void chooseAnimState() {
		if (mode == 16) {
			if (commandPhase == 2) {
				countdown = 29;
			} else {
				countdown = 28;
			}
		} else if (matchResult == awayScore) {
			countdown = 29;
		} else if (matchResult == maxRounds) {
			countdown = 30;
		} else {
			countdown = 28;
		}
	}

	private static void drawMatchResult() {
		fillBox(0, -1, 0, 127, 128, 22);
		fillBox(0x5b2109, -1, 0, 0, 128, 20);
		drawText("" + scores[0], 59, 5, 4128);
		drawText("" + scores[1], 67, 5, 4096);
		sprites[11].drawFrame(graphics, 32, 64, 8, 0, 0, 0, 0, -1);
		drawText(choiceA == 0 ? none : strings[237 + choiceA - 1], 32, 14, 8208);
		drawText(awaySelection == 0 ? none : strings[237 + awaySelection - 1], 96, 14, 8208);
		fillBox(0, -1, 26, 3, 11, 8);
		fillBox(0, -1, 92, 3, 11, 8);
		sprites[25].drawModule(graphics, choiceA == 0 ? (int) saveData[74] : choiceA - 1, 24, 1, 0, 0, -1);
		sprites[25].drawModule(graphics, awaySelection == 0 ? (int) saveData[74] : awaySelection - 1, 90, 1, 0, 0, -1);
		if (resultShown) {
			// The extra sprite frame is drawn only before tick 60.
			drawDialogFrame(resultTicks < 60);
		}
		if (!resultShown) {
			cursor.sendEvent(67108864, 1);
			resultShown = true;
		} else {
			resultTicks++;
			// resultTicks 1..5 and 61 onward land here, but only 61 and 62 act; 62 resets the
			// count to 0.
			if (resultTicks < 6 || resultTicks >= 61) {
				if (resultTicks == 61) {
					fillBox(0, -1, 0, 64, 128, 32);
					drawText(strings[141], 64, 77, 17);
					chooseBestSlot();
					// The counter is capped at 20.
					if (saveData[64] < 20) {
						saveData[64]++;
					}
					loadSave(true);
				} else if (resultTicks == 62) {
					// Shares become percentages, or 0 when the base is 0: 5 of 20 gives 25.
					matchStats[2] = matchStats[1] == 0 ? 0 : (short) (matchStats[2] * 100 / matchStats[1]);
					matchStats[11] = matchStats[10] == 0 ? 0 : (short) (matchStats[11] * 100 / matchStats[10]);
					matchStats[8] = (short) (matchStats[8] * 100 / (matchStats[8] + matchStats[17]));
					// Byte 17 becomes the complement, so 30 and 10 give 75 and 25.
					matchStats[17] = (short) (100 - matchStats[8]);
					resultShown = false;
					needsRepaint = true;
					defaultRenderType = 9;
					dialogStep = 1;
					initSprites();
					resultTicks = 0;
					if (mode == 4) {
						// Byte 20 holds the stage. On a win it always advances, with an extra 30
						// at stages 7 and 12, and byte 19 is set at stage 2.
						if (matchResult == awayScore) {
							if (saveData[20] != 7 && saveData[20] != 12) {
								if (saveData[20] == 2) {
									saveData[19] = 1;
								}
							} else {
								applyTeamBonus(30, -1);
							}
							saveData[20]++;
							applyTeamBonus(10, -1);
							if (bestIndex < 4) {
								applyTeamBonus(5, bestIndex);
							}
						} else if (saveData[20] < 3) {
							saveData[20] = 13;
						} else if (saveData[20] < 8) {
							if (saveData[20] == 7) {
								applyTeamBonus(10, -1);
							} else if (saveData[20] == 6) {
								applyTeamBonus(5, -1);
							}
							if (saveData[18] == 1 && saveData[20] >= 7
									|| saveData[18] == 0 && saveData[20] >= 6) {
								saveData[20] = 8;
							} else {
								saveData[20] = 13;
							}
						} else {
							if (saveData[20] == 12) {
								applyTeamBonus(10, -1);
							} else if (saveData[20] == 11) {
								applyTeamBonus(5, -1);
							}
							saveData[20] = 13;
						}
						saveTournament();
					}
				}
			} else {
				if (resultTicks > 20 || countdown != 0 && countdown != 25) {
					chooseAnimState();
				}
				if (difficulty < 4) {
					drawText(strings[154], 64, 137, 16);
				}
				if (resultTicks == 60) {
					countdown = -1;
				}
			}
		}
	}

	private static void drawTransferScreen() {
		fillBox(0, -1, 0, 0, 128, 22);
		fillBox(0, -1, 0, 127, 128, 22);
		int i = Actor.random(0, 100);
		for (int i2 = 2; i2 < 7; i2++) {
			// Each divisor of the random value among 4, 6, 8, 10 and 12 adds a line pair: 24 gives
			// four pairs, and 0 gives all five.
			if (i % (i2 * 2) == 0) {
				drawLine(0, 22 + i2 - 1, 128, 22 + i2 - 1);
				drawLine(0, 127 - i2 + 1, 128, 127 - i2 + 1);
			}
		}
		drawBar(142);
		drawText(messageIndex < 4 ? labels[messageIndex] : strings[messageIndex], 123, 10, 8224);
		if (drawDialogFrame(true)) {
			highlightText = true;
			drawText(strings[activeTimeline],
					31, 132, 1107304704);
			highlightText = false;
			// The counter cycles every 20 frames when nothing is pending and every 21 otherwise.
			// At 20 it sets dialogTimerA to dialogTimerB.
			endResult++;
			if (endResult == 20 && !hasPending) {
				dialogTimerA = dialogTimerB;
				endResult = 0;
			} else if (endResult == 21) {
				endResult = 0;
			}
		} else if (Cursor.activeUnit != -1 && units[Cursor.activeUnit].state == 21) {
			activeTimeline = 153;
		} else {
			activeTimeline = 143 + Actor.random(0, 5);
			if (choiceA == 5 || choiceA == 48) {
				if (Cursor.activeUnit >= 4) {
					activeTimeline = 152;
				} else if (Cursor.activeUnit == 1) {
					activeTimeline = 149;
				}
			} else if (awaySelection == 5 || awaySelection == 48) {
				if (Cursor.activeUnit < 4) {
					activeTimeline = 151;
				} else if (Cursor.activeUnit == 5) {
					activeTimeline = 150;
				}
			}
		}
		drawSoftkeys(true, -1, 80);
		// commandY steps by 1 per frame mod 130 until it is one behind commandX: with commandX 0
		// it stops at 129.
		if (commandY != (commandX - 1 + 65 * 2) % 130) {
			commandY = (commandY + 130 + 1) % 130;
		} else {
			if (!checkRoundEnd()) {
				cursor.sendEvent(1 << 5, 9 - 9);
			}
			transferActive = false;
			energy = 100;
		}
	}

	public static void drawSpriteFrame(int i, int i2, long j, int i3, int i4, int i5, int i6) {
		if (sprites[i] != null) {
			// The frame shown is j modulo the animation's frame count; a null sprite draws
			// nothing.
			sprites[i].drawAnimFrame(graphics, i2, (int) (j % sprites[i].getFrameCount(i2)), i3, i4, 0, 0, 0, i5,
					i6);
		}
	}

	// positions are 8.8 fixed point
	private static void drawScrollingCredits() {
		setClip(graphics, 0, 26, 128, 109);
		// Moves up 2 px per frame. 38144 is 149 << 8, the bottom edge.
		creditsY -= 512;
		int offset = creditsY;
		int offset2 = 0;
		for (int i = 0; i < 9; i++) {
			if (i == 0) {
				offset2 = 3;
			} else if (i != 8) {
				wrapText = false;
				offset2 = drawText(strings[549 + i], 64, offset >> 8, 2113929488);
				wrapText = true;
			}
			// Block height is (lines + 1) * 10 px in 8.8 units. The first entry reserves 3 lines,
			// which is 40 px.
			offset2 = (offset2 + 1) * optionGlyphs[0] << 8;
			// A block is drawn only while part of it overlaps 0..149 px.
			if (i == 0 && offset < 38144 && offset + offset2 > 0) {
				drawText(strings[549], 64, offset >> 8, 2113929488);
				drawText(strings[548] + " " + GloftSTFO.version, 64, (offset >> 8) + (optionGlyphs[0] << 1), 2113929489);
			} else if (i != 8 && offset < 38144 && offset + offset2 > 0) {
				drawText(strings[549 + i], 64, offset >> 8, 2113929488);
			} else if (i == 8 && offset < 38144) {
				// The closing text sits 100 px below the last block and stops at 74 px (18944 >>
				// 8). Every frame held there counts toward the 50 that advance confirmStep.
				offset += 25600;
				if (offset < 18944) {
					offset = 18944;
					creditsLoops++;
				}
				if (creditsLoops < 50) {
					drawText(strings[557], 64, offset >> 8, 2113929488);
				} else {
					confirmStep++;
				}
			}
			offset += offset2;
		}
		setClip(graphics, 0, 0, 128, 149);
	}

	private static void drawIntroPhase() {
		drawScreenBody(false);
		// confirmStep 0 resets the scroll, 1 runs it, and 2 shows only the closing text.
		if (confirmStep == 0) {
			creditsY = 38144;
			creditsLoops = 0;
			confirmStep = 1;
		}
		if (confirmStep == 1) {
			drawScrollingCredits();
		}
		if (confirmStep == 2) {
			drawText(strings[557], 64, 74, 16);
		}
		if (keyPressed(0x100000)) {
			setScreen(24, 0);
		}
		drawSoftkeys(true, -1, 75);
	}

	private static void drawPageSelect() {
		drawScreenBody(false);
		drawTitle(strings[559] + " - " + strings[564 + confirmStep]);
		drawText(strings[560 + confirmStep], 10, 29, 1979719936);
		drawSoftkeys(true, -1, 75);
		drawText((confirmStep + 1) + "/4", 64, 123, 17);
		sprites[13].drawFrame(graphics, 1, 49, 119, 0, 0, 0, 0, -1);
		sprites[13].drawFrame(graphics, 2, 79, 119, 0, 0, 0, 0, -1);
		if (keyPressed(16392)) {
			// Four pages, wrapping both ways.
			confirmStep = (confirmStep + 1) % 4;
		} else if (keyPressed(4100)) {
			confirmStep = (confirmStep - 1 + 4) % 4;
		} else if (keyPressed(0x100000)) {
			setScreen(24, 0);
		}
	}

	private static void loadPackedData() {
		try {
			int count;
			DataInputStream in;
			// 7 bytes per entry, preceded by the entry count
			cellTable = new byte[(count = (in = openResource(strings[43])).readUnsignedShort()) * 7];
			// If opening the resource or reading the count fails, cellTable keeps its earlier
			// value. If this read fails, the new, partly filled array stays.
			in.readFully(cellTable);
			closeStream(in);
		} catch (Exception e) {
			// read errors are ignored
		}
	}

	private static void resetTeamState() {
		// Sound 0 is requested only on screen 24.
		if (screen == 24) {
			requestSound(0);
		}
		updateFrame();
		handleKeys();
	}
}
