import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/* main game canvas */
public final class ResourceUtil extends Canvas implements Runnable
{
  public static GloftSTFO host;
  static public int gameState = 0;
  
  public static Graphics graphics;
  public static Display display = null;
  public static boolean running;
  public static boolean paused = false;
  public static boolean loaded = false;
  public static long startTime;
  public static long frameTick;
  public static int keysHeld;
  public static int counter;
  public static int cursorIndex2;
  public static int holdCount;
  public static SpriteSheet[] sprites;
  
  public static boolean firstRun = true;
  static String exitUrl = null;
  
  static int choiceA;
  static int awaySelection;
  static boolean hasChanged;
  static boolean confirmed;
  static int mode;
  static byte[] buffer = null;
  static int loadIndex = 0;
  static int[] stepTable = { 0, 1, 4, 5, 0 };
  static final byte[] keyTable = { 6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38 };

  // main game stuff
  static int confirmChoice = 0;
  public static int countdown;
  public static int commandPhase;

  public static int progress = 0;
  public static int bonus = 0;
  public static int prevHealth = 0;
  public static int baseHealth = 0;
  public static int combo = 0;
  public static int fadeLevel = 0;

  static String[] strings; // array lookup for all strings used in the game (game strings, app params, etc)
  public static boolean gameOver;

  static int textWidth;

  public static int[] meters;
  public static boolean flashTop = false;
  public static boolean flashBottom = false;
  public static short[] counters;
  static int animTick;

  public static int[][] notes;
  public static int firstRow = 0;
  public static int effectFrame = -1;
  public static boolean isPaused = false;
  public static int roundType;
  public static boolean inMenu = false;
  public static int rowSpan = 3;
  public static int cursorRow2 = 0;
  public static int cameraMode;
  public static int fadeColor = 0xff00;
  public static boolean advanced = false;
  public static long lastHitTime = 0;
  public static boolean missed = false;

  public static int hits = 0;
  public static final int[][] noteTable = {			// index 0 = note animation, index 1 = key mask 
      {11, 0x401}, {12, 0x1004}, {13, 0x4008}, {14, 0x10002}, 
      {15, 0x401}, {16, 0x1004}, {17, 0x4008}, {18, 0x10002}, 
      {19, 0x2010}, {20, 0x100} 
  };

  public static int queuedLevel = -1;
  public static boolean bonusReady = false;
  public static int closingFrames = -1;
  public static int slideOffset = 0;
  public static int introY = 74;
  public static int blinkFrames = -1;
  public static boolean noteDone = false;
  static boolean trialMode = false;
  static Image bgImage = null;
  
  static boolean hasSaveData;
  static int cursorStep = 0;
  static int menuRow2 = 0;
  static int cursorRow = 0;
  static int emptyRowCount = 0;
  static int altRowWidth = 0;
  static boolean confirming = false;
  
  static final int[] menuColorsA = { 0x1316, 0x282c, 0x3c42, 0x5056, 0x5d62, 0x6d75, 0x7c83, 0x8793, 0x93a0 };
  static final int[] menuColorsB = { 0x11, 0x2d, 0x49, 0x66, 0x84, 0x9f, 0xba, 0xd5, 0xe8 };
  
  public static boolean active;
  public static int difficulty;
  static int choiceState;
  static boolean markedDone = false;
  
  public static int lastSlot = -1;
  public static int actionCount;

  public static final int[] optionGlyphs = { 10, 11, 9 };
  public static boolean drawLabel = true;
  
  public static String emptyLabel;
      
  public static int lastSelection2;
  static byte[] saveData;
  
  private static void drawStatusBar()
  {
    // draw the game status bar
    boolean drawingInGame = true;
    // Game over and state 8 suppress the in-game bar and its animation tick.
    if (gameOver || gameState == 8)
      drawingInGame = false;
    else if (lastSlot >= 0)
    {
      drawBox( 0, -1, 0, 0, 128, 20 );
      drawBox( 0, -1, 0, 129, 128, 20 );
    }
    
    // draw appropriate state
    if (drawingInGame && updateNotes())
      drawSlideIn();
    else if (closingFrames > 0 && drawingInGame)
      drawSlideOut();
    else if (lastSlot >= 0 && drawingInGame)
    {
      effectFrame = -1;
      drawSlideIn();
    }
    else
    {
      setClip(graphics, 0, 0, 128, 16);
      sprites[11].drawAnimation(graphics, 1, 64, 74, 0, 0, 0, 0, -1);
      drawText(awaySelection == 0 ? emptyLabel : strings[labelTable[awaySelection - 1]], 14, 4, 8192);
      drawText(choiceA == 0 ? emptyLabel : strings[labelTable[choiceA - 1]], 114, 4, 8224);

      // Selections are 1-based and 0 means none, which draws the frame stored in saveData[74].
      sprites[25].drawFrame(graphics, awaySelection == 0 ? saveData[74] : awaySelection - 1, 1, 1, 0, 0, -1);
      sprites[25].drawFrame(graphics, choiceA == 0 ? saveData[74] : choiceA - 1, 116, 1, 0, 0, -1);
      
      String rightIcon = null;
      int givenTime = 0;
      
      // see if we have to draw a time
      String leftIcon;
      // Difficulties above 3 show dashes in place of the clock.
      if (difficulty <= 3)
      {
        // Values under 10 are prefixed with strings[163].
        if ((givenTime = getClockPart(0)) >= 10)
          leftIcon = "" + givenTime;
        else
          leftIcon = strings[163] + givenTime;
        drawText(leftIcon, 63, 10, 8225);
        
        if ((givenTime = getClockPart(1)) < 10)
          rightIcon = strings[163] + givenTime;
        else
          rightIcon = "" + givenTime;
      }
      else
      {
        rightIcon = "--";
        drawText("--", 63, 10, 8225);
      }
       
      drawText(rightIcon, 66, 10, 8193);
      
      if (drawingInGame)
        ++animTick;
      
      drawMeter( 0, 2, true );
      drawMeter( 1, 77, true );
      
      drawText(""+counters[0], 60, 0, 4128);
      drawText(""+counters[1], 66, 0, 4096);
    }
  }
  
  private static void drawMeter(int index, int width, boolean drawing)
  {
    if (flashTop)
    {
      // The flash is cleared only on a drawing call, so it shows for exactly one drawn frame.
      if (drawing == true)
        flashTop = false;
      drawBox(-1, 0xffffff, 1, 11, 50, 3);
    }
    
    if (flashBottom)
    {
      if (drawing == true)
        flashBottom = false;
      drawBox(-1, 0xffffff, 76, 11, 50, 3);
    }
    
    // A full meter shows animation 10 - index instead of a bar.
    if (meters[index] >= 100)
      drawSpriteFrame(11, 10 - index, animTick, 64, 74, 0, -1);
    else if (meters[index] >= 50) {
      // Bar width is (meter / 2) * 49 / 50 in integer steps, so 100 gives 49 and 60 gives 29.
      // Negative values draw as 0 in the last branch.
      drawBox(0xffee00, -1, width, 11, ((meters[index] / 2) * 49) / 50, 3);
      if (animTick % 2 == 0)
        drawBox(0xff7f29, -1, width, 11, 24, 3);
      else
        drawBox(0xff0000, -1, width, 11, 24, 3);
    }
    else
      drawBox(0xff7f29, -1, width, 11, meters[index] < 0 ? 0 : ((meters[index] / 2) * 49) / 50, 3);
  }
  
  public static void startRound(int roundType)
  {
    isPaused = true;
    ResourceUtil.roundType = roundType;
    
    int[][] patterns;
    if (roundType == 0 || roundType == 1)
    {
      int difficulty = lastSelection2;
      // Raises the level one step after more than 3 hits, but only from levels below 2, so the
      // index stays within 0..2.
      if (lastSelection2 < 2 && hits > 3)
        ++difficulty;
      
      patterns = Unit.normalPatterns[difficulty];
      rowSpan = Unit.speeds[difficulty];
      lastHitTime = frameTick;
    }
    else if (roundType == 2)
    {
      patterns = Unit.specialPatterns[lastSelection2];
      rowSpan = Unit.speeds[lastSelection2];
      lastHitTime = frameTick;
    }
    else
    {
      if (combo > 0)
      {
        combo = 0;
        // A combo drops the level by two, not below baseHealth, and then steps it back up by one.
        // With prevHealth 5 and baseHealth 2 this uses pattern 3 and leaves prevHealth at 4.
        prevHealth -= 2;
        if (prevHealth < baseHealth)
          prevHealth = baseHealth;
        
        patterns = firstRun ? Unit.firstPatterns[prevHealth] : Unit.laterPatterns[prevHealth];
        ++prevHealth;
      }
      else
      {
        patterns = firstRun ? Unit.firstPatterns[prevHealth] : Unit.laterPatterns[prevHealth];
        // The first round after a reset keeps its level, because advanced is still false. Later
        // rounds step up until the last pattern index.
        if (advanced && prevHealth < (firstRun ? Unit.firstPatterns.length - 1 : Unit.laterPatterns.length - 1))
          ++prevHealth;
        advanced = true;
      }
    }
    
    // pick random pattern
    int index = Actor.randomInt(0, patterns.length);
    // Each note holds [0] its animation (or -1 once hit), [1] its x position and [2] a 1 for a
    // held note, which only round type 3 sets.
    notes = new int[patterns[index].length][3];
    
    if (mode == 0x10) // this mode speeds up with every round
    {
      if (cursorRow2 <= 8)
        rowSpan = 4 + (cursorRow2 / 4) + prevHealth / 2;
      
      ++cursorRow2;
      bonusReady = false;
    }
        
    // build the note layout
    for (int i = 0; i < patterns[index].length; ++i)
    {
      notes[i][0] = noteTable[patterns[index][i]][0];
      
      if (i == 0) {
        // The first note always starts at x 135, just right of the 128-pixel-wide screen.
        if (roundType == 0 || roundType == 1)
          notes[i][1] = 135;
        else if (roundType == 2)
          notes[i][1] = 135;
        else
          notes[i][1] = 135;
      }
      
      if (roundType == 3)
      {
        if (notes[i][0] == 20)
          notes[i][2] = 1;
        else
          notes[i][2] = 0;
      }

      // space the notes out
      if (i > 0)
      {
        if (notes[i - 1][2] == 1)
          notes[i][1] = notes[i - 1][1] + 24 + ((rowSpan * 6) + 9);
        else
          notes[i][1] = notes[i - 1][1] + Actor.randomInt(24, 52);
        
        // In round type 3 there is a 20% chance the second note gets an extra gap of 48.
        if (i == 1 && Actor.randomInt(0, 100) < 20 && roundType == 3)
          notes[i][1] += 48;
      }
    }
    
    firstRow = 0;
    active = false;
    // Drops keys pressed before the round, so they can't score the first note.
    clearKeys();
    
    Unit.roundStarted = true;
    inMenu = true;
    effectFrame = -1;
    queuedLevel = 0;
    closingFrames = 8;
    fadeColor = 0xff00;
    blinkFrames = -1;
    noteDone = false;
    
    slideOffset = 0;
    introY = 74;
    
    resetRoundState();
    missed = false;
  }
  
  private static boolean updateNotes()
  {
    // while the game is paused only report whether a round is running
    if (gameState == 3 || cursorIndex2 == 0x200000)
    {
      if (isPaused)
        return true;
      
      return false;
    }

    if (!isPaused)
      return false;

    boolean keyCheck = true;
    // While the first note is still right of x 80, cursorIndex2 is cleared, so no hit is tested
    // this frame.
    if (notes[0][1] > 80)
      cursorIndex2 = 0;
    
    if (cursorIndex2 != 0 && !noteDone) // playing rhythm game?
    {
      // Maps the note's animation back to its noteTable row; this works only because the table's
      // animations run 11 to 20 in order, and erased notes (-1) are never looked up here.
      if (firstRow <= notes.length - 1 && isKeyDown(noteTable[notes[firstRow][0] - 11][1]))
      {
        if (notes[firstRow][1] <= 50) // hit note?
        {
          if (choiceState >= 0)
            countdown = 26;
          
          notes[firstRow][0] = -1; // erase the note
          effectFrame = 0;
          blinkFrames = 4; // for fade out
          
          if (notes[firstRow][2] == 1)
          {
            noteDone = true;
            return true;
          }
          
          // is player at last note of pattern?
          if (firstRow == notes.length - 1 && (gameState != 10 || notes[firstRow][2] == 0))
          { 
            if (roundType == 0 || roundType == 1)
            { 
              missed = true;
              inMenu = true;
              isPaused = false;
              Unit.triggerEvent(true, 0x06);
              int gaugeRand = Actor.randomInt(0, 100);
              if (roundType == 0)
              {
                // Rolls under the reward chance give level 1, and rolls also under the big-reward
                // chance give level 2.
                if (gaugeRand < Unit.rewardChanceA[lastSelection2])
                  queuedLevel = gaugeRand < Unit.bigRewardChanceA[lastSelection2] ? 2 : 1;
              }
              else if (roundType == 1)
              {
                if (gaugeRand < Unit.rewardChanceB[lastSelection2])
                  queuedLevel = gaugeRand < Unit.bigRewardChanceB[lastSelection2] ? 2 : 1;
              }
                              
              countdown = 4;
              if (choiceState == 9)
                markedDone = true;
              return false;
            }
            else if (roundType == 2)
            {
              missed = true;
              isPaused = false;
              queuedLevel = 2;
              return false;
            }

            isPaused = false;
            cameraMode = 1;
            countdown = 3;
            progress += Unit.progressSteps[prevHealth][0];
            if (progress > 100)
              progress = 100;
            return true;
          }
          
          // Only reached below the last note, because the last note always returns above, so
          // firstRow never passes notes.length - 1.
          ++firstRow; // proceed to next note
        }
        else
          keyCheck = false;
      }
      else
        keyCheck = false;
    }
    else if (noteDone) // a held note is in progress
    {
      // released after being held long enough?
      if (holdCount == 0 && bonusReady)
      {
        if (firstRow < notes.length - 1)
        {
          ++firstRow;
          noteDone = false;
        }
        else
        {
          isPaused = false;
          cameraMode = 1;
          countdown = 3;
          progress += Unit.progressSteps[prevHealth][0];
          if (progress > 100)
            progress = 100;
        }
        return true;
      }

      // held long enough
      if (holdCount >= 6)
        bonusReady = true;
      
      // still holding
      if (holdCount > 0 && holdCount <= 10)
      {
        if (effectFrame >= 2)
          effectFrame = 0;
        keyCheck = true;
      }
      else
        keyCheck = false;
    }

    // The hit window is x 28 to 50. A live note that has moved below 28 counts as a miss, while
    // erased notes (-1) are skipped.
    if (notes[firstRow][1] < 28 && notes[firstRow][0] >= 0) // did a note slip past our scoring area?
      keyCheck = false;
    
    // move each note along
    for (int i = 0; i < notes.length; ++i)
      notes[i][1] -= rowSpan;
      
    if (!keyCheck)
    {
      missed = false;
      closingFrames = 8;
      
      if (gameState == 10)
      {
        cameraMode = 2;
        ++combo;
        fadeColor = 0xff0000;
      }
        
      if (roundType != 0 && roundType != 1)
      {
        setTimer(8);
        
        // did player stumble at the start of the sequence?
        if (firstRow == 0)
          queuedLevel = 0;
        else 
          queuedLevel = 1;
        isPaused = false;
      }
      else
      {
        isPaused = false;
        inMenu = false;
        setTimer(8);
      }
        
      if (roundType != 2)
        inMenu = false;

      if (gameState == 10)
        countdown = 9;
      else
        countdown = choiceState >= 0 ? 27 : 7;
    }
    
    return keyCheck;
  }
  
  private static void drawSlideIn()
  {
    // clear the topmost portion of the screen
    drawBox( 0, -1, 0, 0, 128, 24 );

    // widen the bar toward the screen edges
    if (slideOffset < 64)
      slideOffset += 22;
    
    // draw the moving rectangle
    if (blinkFrames > 0 && blinkFrames % 2 == 0)
    {
      drawBox( 0xff00, -1, 64 - slideOffset, 0, slideOffset * 2, 24 );
      --blinkFrames;
    }
    else
    {
      if (roundType == 0)
        drawBox( 0x3275, -1, 64 - slideOffset, 0, slideOffset * 2, 24 );
      else if (roundType == 1)
        drawBox( 0x0000, -1, 64 - slideOffset, 0, slideOffset * 2, 24 );
      else
        drawBox( 0x5a1900, -1, 64 - slideOffset, 0, slideOffset * 2, 24 );
    }

    // Limits the gloss lines to the current bar width.
    setClip(graphics, 64 - slideOffset, 0, slideOffset * 2, 149);

    // draw gloss on rectangle edges
    graphics.setColor( 0x0f2755 );
    drawLine( 0, 0, 128, 0 );
    drawLine( 0, 23, 128, 23 );

    graphics.setColor( 0x7789ad );
    drawLine( 0, 1, 128, 1 );
    drawLine( 0, 22, 128, 22 );

    graphics.setColor( 0x3f517a );
    drawLine( 0, 2, 128, 2 );
    drawLine( 0, 21, 128, 21 );

    graphics.setColor( 0x263b69 );
    drawLine( 0, 3, 128, 3 );
    drawLine( 0, 20, 128, 20 );

    graphics.setColor( 0x152e5d );
    drawLine( 0, 4, 128, 4 );
    drawLine( 0, 19, 128, 19 );
    setClip(graphics, 0, 0, 128, 149);
    
    // play the hit animation?
    if (effectFrame >= 0)
    {
      drawSpriteFrame(11, 22, effectFrame, 64, 74, 0, -1);
      // The hit animation advances only in state 5 and stops after its last frame.
      if (gameState == 5)
        ++effectFrame;
      if (effectFrame >= sprites[11].getKind(22))
        effectFrame = -1;
    }
    
    if (isPaused)
    {
      for (int i = 0; i < notes.length; ++i) // draw notes
      {
        if (notes[i][0] >= 0)
          drawSpriteFrame(11, notes[i][0], frameTick, notes[i][1], 5, 0, -1);
      }
    
      // draw the center icon
      drawSpriteFrame(11, 21, frameTick, 64, 74, 0, -1);
      drawSpriteFrame(11, 24, frameTick, 4, 21, 0, -1);
      
      if (frameTick - lastHitTime <= 13 && choiceState == -1)
        drawSpriteFrame(11, 32, frameTick, 64, 74, 0, -1);
    }
  }
  
  private static void drawSlideOut()
  {
    // flash the bar
    if (closingFrames % 2 == 0)
    {
      if (missed)
        drawBox( 0xff00, -1, 64 - slideOffset, 0, slideOffset * 2, 24 );
      else
        drawBox( 0xff0000, -1, 64 - slideOffset, 0, slideOffset * 2, 24 );
    }
    else
    {
      if (roundType == 0)
        drawBox( 0x3275, -1, 0, 0, 128, 24 );
      else if (roundType == 1)
        drawBox( 0x0000, -1, 0, 0, 128, 24 );
      else
        drawBox( 0x5a1900, -1, 0, 0, 128, 24 );
    }

    // draw gloss on rectangle edges
    graphics.setColor( 0x0f2755 );
    drawLine( 0, 0, 128, 0 );
    drawLine( 0, 23, 128, 23 );

    graphics.setColor( 0x7789ad );
    drawLine( 0, 1, 128, 1 );
    drawLine( 0, 22, 128, 22 );

    graphics.setColor( 0x3f517a );
    drawLine( 0, 2, 128, 2 );
    drawLine( 0, 21, 128, 21 );

    graphics.setColor( 0x263b69 );
    drawLine( 0, 3, 128, 3 );
    drawLine( 0, 20, 128, 20 );

    graphics.setColor( 0x152e5d );
    drawLine( 0, 4, 128, 4 );
    drawLine( 0, 19, 128, 19 );
    
    --closingFrames;
    if ((roundType == 0 || roundType == 1) && !inMenu)
      actionCount = 3;
  }
  
  private static void loadAppProperties()
  {
    trialMode = false;
    // Each entry holds the property name before this loop and its value after it, so a second call
    // would look up values as names.
    for (int i = 0x247; i <= 0x254; ++i)
      strings[i] = ((MIDlet) host).getAppProperty(strings[i]);
  }
  
  private static boolean checkSaveSlots()
  {
    int slots = 0;
    if (strings[0x24b] != null && strings[0x24b].compareTo("1") == 0)
      trialMode = true;
    
    // reset emptyRow checks
    emptyRowCount = 0;
    altRowWidth = 0;
    
    for (int i = 0; i <= 3; ++i)
    {
      if (!isSlotEmpty(3, i))
        ++emptyRowCount;
      if (!isSlotEmpty(4, i))
        ++altRowWidth;
    }
    
    if (emptyRowCount > 0)
      ++slots;
    if (altRowWidth > 0)
      ++slots;
    
    // count the filled single entries
    int row1 = 0;
    for (int i = 0; i < 3; ++i)
    {
      if (!isSlotEmpty(i, 0))
        ++row1;
    }
    
    slots = (row1 + slots);
    
    if (!isSlotEmpty(5, 0))
      ++slots;
    
    if (!isSlotEmpty(6, 0))
      ++slots;
    
    // Paging, and with it the nav arrows, is enabled only when more than one menu row has content.
    if (slots > 1)
      hasSaveData = true;
    else
      hasSaveData = false;
    
    if (slots == 0)
      return false;
    
    return true;
  }
  
  private static void clearSelection()
  {
    releaseSprite(33); // release the menu sprite
    menuRow2 = 0;
    bgImage = null;
  }
  
  private static String getSlotName(int row, int column)
  {
    int labelIndex = 0;
    
    // Slot rows map to string entries: rows 0 to 2 use 0x247 to 0x249, row 3 columns 0 to 3 use
    // 0x24d to 0x250, row 4 uses 0x251 to 0x254, row 5 uses 0x24c and row 6 uses 0x24a.
    if (row == 3)
      labelIndex = 0x24d + column;
    else if (row == 4)
      labelIndex = 0x251 + column;
    else if (row < 3)
      labelIndex = 0x247 + row;
    else if (row == 5)
      labelIndex = 0x24c;
    else if (row == 6)
      labelIndex = 0x24a;
    else
      labelIndex = row;
    
    // values too short to be usable are dropped, except the DEL marker
    if (strings[labelIndex] != null && strings[labelIndex].length() < 6
        && strings[labelIndex].compareTo("DEL") != 0)
      strings[labelIndex] = null;
    
    // The nulling above writes back into strings, so a short value is dropped for good on first
    // lookup.
    return strings[labelIndex];
  }
  
  private static boolean isSlotEmpty(int row, int column)
  {
    String label = getSlotName(row, column);
    boolean empty = false;
    
    // DEL marks a removed entry
    if (label != null)
      empty = label.compareTo("DEL") == 0;
    
    // these rows also count as empty when unset
    if (row >= 3 && row != 6)
    {
      if (label == null || empty)
        return true;
      
      return false;
    }

    return empty;
  }
  
  private static boolean isSlotUsed(int row, int column)
  {
    String label;
    
    // get label for this entry & see if it is valid/exists
    if ((label = getSlotName(row, column)) != null && label.compareTo("DEL") != 0
        && label.compareTo("no") != 0)
      return true;
    
    return false;
  }
  
  private static void handleInput()
  {
    // Paging is blocked while a confirmation is open.
    if (isKeyPressed(4100) && hasSaveData && !confirming) // previous page
    {
      cursorStep = -1;
      moveMenuRow(cursorStep);
      return;
    }
    else if (isKeyPressed(16392) && hasSaveData && !confirming) // next page
    {
      cursorStep = 1;
      moveMenuRow(cursorStep);
      return;
    }
    else if (isKeyPressed(2105360)) // select
    {
      boolean triggeredAction = false;
      if (menuRow2 >= 3 && menuRow2 != 5 && menuRow2 != 6)
        triggeredAction = isSlotUsed(menuRow2, cursorRow);
      else
        triggeredAction = isSlotUsed(menuRow2, 0);
      
      if (triggeredAction)
      {
        // Selecting takes two presses: the first asks for confirmation and the second acts.
        if (!confirming)
          confirming = true;
        else
          confirmSlot();
      }
      clearKeys();
      return;
    }
    else if (isKeyPressed(1025) && (menuRow2 == 3 || menuRow2 == 4)) // previous entry
    {
      moveMenuCol(-1);
      return;
    }
    else if (isKeyPressed(65538) && (menuRow2 == 3 || menuRow2 == 4)) // next entry
    {
      moveMenuCol(1);
      return;
    }
    else if (isKeyPressed(1048576)) // back
    {
      // While confirming, back only cancels the confirmation.
      if (!confirming)
      {
        clearSelection();
        changeState(24, 0);
        setTimer(0);
      }
      else
        confirming = false;
      clearKeys();
    }
  }
  
  private static void confirmSlot()
  {
    try
    {
      // Stores the chosen slot's value and flags it as loaded.
      exitUrl = getSlotName(menuRow2, cursorRow);
      loaded = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private static void moveMenuRow(int rowStep)
  {
    do 
    {
      // Adding 7 keeps the result non-negative when stepping back, so row 0 with step -1 becomes
      // 6.
      menuRow2 = (7 + menuRow2 + rowStep) % 7;
      bgImage = null;
    } while (menuRow2 < 0 || menuRow2 >= 7 || (menuRow2 < 3 && isSlotEmpty(menuRow2, 0))
        || (menuRow2 == 3 && emptyRowCount == 0) || (menuRow2 == 4 && altRowWidth == 0)
        || (menuRow2 == 5 && isSlotEmpty(menuRow2, 0)) || (menuRow2 == 6 && isSlotEmpty(menuRow2, 0)));
    
    cursorStep = 0;
    if (menuRow2 == 3 || menuRow2 == 4)
    {
      // Starting at -1 makes the step below land on the first filled column. The row test above
      // guarantees one exists.
      cursorRow = -1;
      moveMenuCol(1);
    }
    else if (menuRow2 == 5)
    {}
    else
    {
      drawMenuBackground();
      prepareLoad(141);
    }
  }
  
  private static void moveMenuCol(int colStep)
  {
    do 
    {
      // Wraps over 4 columns the same way, so the row must have a filled column.
      cursorRow = (4 + cursorRow + colStep) % 4;
    } while (cursorRow < 0 || cursorRow > 3 || isSlotEmpty(menuRow2, cursorRow));
  }
  
  private static void drawMenuBackground()
  {
    // reset the clip to the full screen
    setClip(graphics, 0, 0, 128, 149);
    
    // draw the gradient
    int[] gradient;
    if (menuRow2 == 5)
      gradient = menuColorsA;
    else
      gradient = menuColorsB;
    int finger = 0;
    // Eighteen 8-pixel bands ramp up through the 9 colours and back down. The last band is
    // stretched to the screen bottom, so 149 - 136 gives 13 pixels.
    for (int i = 0; i < 18; ++i)
    {
      graphics.setColor( gradient[i < 9 ? i : 17 - i] );
      if (i < 17)
        fillRect( 0, finger, 128, 8 );
      else
        fillRect( 0, finger, 128, 149 - finger );
      finger += 8;
    }
  }
  
  private static void drawMenu()
  {
    drawMenuBackground();
    if (sprites[33] == null)
    {
      prepareLoad(141);
      sprites[33] = new SpriteSheet( buildImage(openResource("/IGP.bin"), 0), 0 );
      sprites[33].buildImages(0, 0, -1, -1, true);
      clearKeys();
    }
    
    if (confirming)
    {
      sprites[33].drawAnimation(graphics, 2, 64, 0, 0, 0, 0, 0, -1);
      drawText(strings[136], 64, 74 - optionGlyphs[0], -1677721327);
      drawSoftKeys(true, 73, 76);
    }
    else
    {
      if (menuRow2 < 3)
      {
        if (showSplash())
        {
          clearKeys();
          return;
        }
      }
      else if (menuRow2 == 3 || menuRow2 == 4)
      {
        drawOptionsMenu();
      }
      else if (menuRow2 == 5)
      {
        sprites[33].drawAnimation(graphics, 3, 64, 0, 0, 0, 0, 0, -1);
        int startY = ((149 - (optionGlyphs[0] * 2)) >> 1);
        drawText(strings[606], 64, startY, -2013265647);
        drawLabel = false;
        drawText(strings[612], 64, 110, 8208);
        drawLabel = true;
        
        // Blinks the highlight for 5 of every 10 ticks.
        if (isSlotUsed(menuRow2, 0) && frameTick % 10 < 5)
        {
          drawBox(0xff0000, -1, (128 - textWidth) / 2 - 5, 105, textWidth + 10, 17);
          drawText(strings[612], 64, 110, 8208);
        }
      }
      else if (menuRow2 == 6)
      {
        if (trialMode) // draw the bundled image instead
        {
          if (bgImage == null)
          {
            try
            {
              prepareLoad(141);
              bgImage = Image.createImage("/orange.png");
              // Ends this frame right after loading, so nothing is drawn or handled until the next
              // one.
              return;
            }
            catch (Exception e)
            {}
          }
          
          drawBox(0, -1, 0, 0, 128, 149);
          drawImage(bgImage, (128 - bgImage.getWidth()) / 2, (149 - bgImage.getHeight()) / 2);
          
          drawLabel = false;
          drawText(strings[612], 64, 110, 8208);
          drawLabel = true;
          
          if (isSlotUsed(menuRow2, 0) && frameTick % 10 < 5)
          {
            drawBox(0xff0000, -1, (128 - textWidth) / 2 - 5, 60, textWidth + 10, 17);
            drawText(strings[612], 64, 65, 8208);
          }
        }
        else
        {
          sprites[33].drawAnimation(graphics, 2, 64, 0, 0, 0, 0, 0, -1);
          drawText(strings[613], 64, sprites[33].getCellY(2) + 8, 18);
          int startY = ((149 - (optionGlyphs[0] * 4)) >> 1);
          drawText(strings[607], 64, startY, -2013265647);
          drawLabel = false;
          drawText(strings[612], 64, 110, 8208);
          drawLabel = true;
          
          if (isSlotUsed(menuRow2, 0) && frameTick % 10 < 5)
          {
            drawBox(0xff0000, -1, (128 - textWidth) / 2 - 5, 105, textWidth + 10, 17);
            drawText(strings[612], 64, 110, 8208);
          }
        }
      }
      
      // draw nav arrows
      if (hasSaveData)
      {
        sprites[33].drawAnimation(graphics, 0, 0, 74, 0, 0, 0, 0, -1);
        sprites[33].drawAnimation(graphics, 1, 128, 74, 0, 0, 0, 0, -1);
      }
      
      // draw select icon if string is filled in
      boolean triggerAction = false;
      if (menuRow2 >= 3 && menuRow2 != 5 && menuRow2 != 6)
        triggerAction = isSlotUsed(menuRow2, cursorRow);
      else
        triggerAction = isSlotUsed(menuRow2, 0);
      
      if (triggerAction)
        drawSoftKeys( true, 79, 75 );
      else
        drawSoftKeys( true, -1, 75 );
    }
    
    handleInput();
  }
  
}
