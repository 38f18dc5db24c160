/*
 * Runs a timed catching game on the Siemens game API. Targets glide right along a row at y 19 and
 * then drop; the player steers a hand cursor with keys 4 and 6 and presses 1 to 3 to grab a target
 * under the hand and carry it to that lane's pit. loadResources must run first to build every
 * sprite and register it with objectManager; run then loops, calling updateTargets, updateCursor,
 * updateTimer and updateMoles each frame before redrawing. gameState ties input to motion: 1
 * accepts keys, 2 carries a grabbed target to its lane, 3 brings the empty hand back. Score and
 * pit bonus are finally passed to SaveData's high score list.
 */
import com.siemens.mp.game.GraphicObject;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;
import com.siemens.mp.game.Vibrator;

public final class MoleGame extends GameBase
{
   /*-----------------------------------------------------------------------------*
    * Fields                                                                      *
    *-----------------------------------------------------------------------------*/

   protected static TiledBackground background = loadTiledBackground("g", 13, 9, 440, false);
   protected              Sprite    progressBar;

   /**
    * Frames 0 to 2 are idle hand poses chosen as x/21, so x from -4 to 62 gives 0, 1 or 2; frames
    * 3 to 5 are carrying poses set in grabTarget.
    */
   protected static Sprite cursor = loadSprite("s1", 32, 48, 6);

   /**
    * One pit per lane at x 0, 34 and 66; its frame counts correct catches and its y changes during
    * the bonus animation in updateMoles.
    */
   protected Sprite[] pitSprites;
   /**
    * Three targets per lane, so the lane of target i is i/3, which indexes lanePoints and
    * pitSprites.
    */
   protected Sprite[] targetSprites;
   protected Sprite   spinnerSprite;

   protected Sprite hitSprite;
   /**
    * Frames left to show hitSprite after a miss; run counts it down and hides the sprite on
    * reaching 0.
    */
   protected int    hitFlashTimer;

   /**
    * run calls updateTargets only on frames where its counter is a multiple of this, so 1 makes
    * targets and the spinner move twice as fast as 2.
    */
   protected int spawnInterval = 2;

   /**
    * -1 left, 1 right, 0 still; cleared by any key release or when the cursor hits a border.
    */
   protected int   moveDirection;
   /**
    * Start point and total displacement of the current travel leg; updateCursor interpolates from
    * them, and the leg ends once the offset along the major axis is covered.
    */
   protected int   cursorStartX;
   protected int   cursorStartY;
   protected int   travelDx;
   protected int   travelDy;
   /**
    * True when x is the major axis, which then advances 5 px per frame while y is derived
    * proportionally.
    */
   protected boolean travelHorizontal;
   /**
    * Points added to score when the hand reaches the lane: the lane value for a correct catch,
    * minus both lane values for a wrong one.
    */
   protected byte  pendingPoints;
   /**
    * -1 after a wrong catch, which makes updateCursor skip the pit update.
    */
   protected int   targetLane;
   protected Sprite        grabbedTarget;
   protected int   grabOffsetX;
   protected int   grabOffsetY;

   protected int  score;
   protected byte[] lanePoints;

   /**
    * 1 idle and accepting keys, 2 carrying a target to a lane, 3 returning to the start point.
    */
   protected int gameState;
   /**
    * Frames since the last successful spawn; run increments it and updateTargets resets it.
    */
   protected int  spawnTimer;
   protected int  spawnDelay = 34;

   /**
    * 1 while a target moves right, 2 while it falls.
    */
   protected byte[] targetStates;
   /**
    * 0 idle, 1 sinking, 2 rising back; driven by updateMoles.
    */
   protected byte[] pitStates;

   protected GlyphFont font;
   protected Sprite[] scoreDigits;
   protected Sprite[]          timerDigits;

   /**
    * Whole seconds last shown; comparing it with the new estimate limits the display and
    * difficulty update to once per second.
    */
   private static int  remainingSeconds;
   private        int      bonusScore;
   public static int  bestScore;

   /*-----------------------------------------------------------------------------*
    * loadResources()                                                             *
    *-----------------------------------------------------------------------------*/

   /**
    * Loads all bitmap and data resources required for the game.
    */

   public void loadResources()
   {

      // Collecting garbage before and after allocating the bitmaps frees memory for the sprite
      // arrays on the handset.
      System.gc();

      // Objects are added in a fixed order: background, spinner, nine targets, hitSprite, cursor,
      // three pits, progressBar, score digits and timer digits; the insert indices 13 and 3 used
      // elsewhere refer to this list.
      background.setPositionInMap(0,0);
      objectManager.addObject(background);

      spinnerSprite = loadSprite("r", 80, 16, 3);
      spinnerSprite.setPosition(0, 33);
      objectManager.addObject(spinnerSprite);
      targetSprites = new Sprite[9];
      byte[][] bm = readBM("m1"); // targets of lane 1
      for(int k = 0; k < 3; k++) {
         // Each target is one 8x16 frame built from the image and mask arrays returned by readBM;
         // the three targets of a lane share the same bitmap.
         targetSprites[k]= new Sprite(bm[0], 0, 8, 16, bm[1], 0, 1);
         targetSprites[k].setVisible(false);
         objectManager.addObject(targetSprites[k]);
      }
      bm = readBM("a2"); // targets of lane 2
      for(int k = 3; k < 6; k++) {
         targetSprites[k]= new Sprite(bm[0], 0, 8, 16, bm[1], 0, 1);
         targetSprites[k].setVisible(false);
         objectManager.addObject(targetSprites[k]);
      }
      bm = readBM("c"); // targets of lane 3
      for(int k = 6; k < 9; k++) {
         targetSprites[k]= new Sprite(bm[0], 0, 8, 16, bm[1], 0, 1);
         targetSprites[k].setVisible(false);
         objectManager.addObject(targetSprites[k]);
      }

      hitSprite = loadSprite("3", 24, 16, 1);
      hitSprite.setPosition(72, 48);
      hitSprite.setVisible(false);
      hitFlashTimer = 0;
      objectManager.addObject(hitSprite);

      // Idle pose at x 25, where 25/21 gives frame 1, matching the frame rule used in
      // updateCursor.
      cursor.setPosition(25,14);
      cursor.setFrame(1);
      moveDirection  = 0;
      gameState      = 1;
      objectManager.addObject(cursor);

      pitSprites = new Sprite[3];
      pitStates  = new byte[3];
      pitSprites[0] = loadSprite("n1", 40, 24, 4);
      pitSprites[0].setPosition(0, 53);
      objectManager.addObject(pitSprites[0]);
      pitSprites[1] = loadSprite("a3", 40, 24, 4);
      pitSprites[1].setPosition(34, 53);
      objectManager.addObject(pitSprites[1]);
      pitSprites[2] = loadSprite("d", 40, 16, 4);
      pitSprites[2].setPosition(66, 56);
      objectManager.addObject(pitSprites[2]);

      targetStates = new byte[targetSprites.length];

      progressBar = loadSprite("6", 104, 8, 1);
      progressBar.setPosition(0, 72);
      objectManager.addObject(progressBar);

      font = new GlyphFont("w.lix", "y");

      // Ten 8-byte glyphs are packed one after another, so digit d starts at byte d<<3 and a
      // 10-frame sprite over this buffer shows d by frame d.
      byte[] digitImage = new byte[10 * 8];
      byte[] digitMask  = new byte[10 * 8];
      for(char digit = '0'; digit <= '9'; digit++)
         font.copyGlyph(digitImage, digitMask, (digit - '0') << 3, digit);

      /* Create the stacked sprites for the digits */
      scoreDigits = new Sprite[5];

      byte[] dashImage = new byte[8];
      byte[] dashMask  = new byte[8];
      font.copyGlyph(dashImage, dashMask, '-');

      for(int i = 0; i < scoreDigits.length; i++) {
         // Slot 0 holds the minus sign and slots 1 to 4 hold digits, placed 6 px apart starting at
         // x 70.
         scoreDigits[i] = (i == 0) ? (new Sprite(dashImage, 0, 8, 8, dashMask, 0, 1)) :
               (new Sprite(digitImage, 0, 8, 8, digitMask, 0, 10));
         scoreDigits[i].setPosition(70 + i * 6, 72);
         scoreDigits[i].setVisible(false);
         objectManager.addObject(scoreDigits[i]);
      }
      updateScoreDisplay();

      byte[] colonImage = new byte[8];
      byte[] colonMask  = new byte[8];
      font.copyGlyph(colonImage, colonMask, ':');

      timerDigits = new Sprite[4];
      // The step is taken after i++, so x runs 3, 9, 14, 20: minutes, colon, tens and units of
      // seconds, with the last two 1 px closer.
      for(int i = 0, x = 3; i < timerDigits.length; i++, x += 6 + (i == 2 ? -1 : 0)) {
         timerDigits[i] = (i == 1)? (new Sprite(colonImage, 0, 8, 8, colonMask, 0, 1)) :
               (new Sprite(digitImage, 0, 8, 8, digitMask, 0, 10));
         timerDigits[i].setPosition(x, 72);
         timerDigits[i].setVisible(true);
         objectManager.addObject(timerDigits[i]);
      }

      // Lane values here set both the catch reward and the miss penalty, and doubled they form the
      // pit bonus.
      lanePoints    = new byte[3];
      lanePoints[0] = 20; // points for lane 1
      lanePoints[1] = 5;  // points for lane 2
      lanePoints[2] = 10; // points for lane 3

      score      = 0;
      bonusScore = 0;
      spawnTimer = 0;

      System.gc();

   } // loadResources()

   /*-----------------------------------------------------------------------------*
    * updateTargets()                                                             *
    *-----------------------------------------------------------------------------*/

   /**
    * Updates the position of all yet airborne targets.
    */

   public void updateTargets()
   {
      // The spinner advances one of its 3 frames per call, so it turns at the same rate as the
      // targets move.
      spinnerSprite.setFrame((spinnerSprite.getFrame() + 1) % 3);

      // Each call after spawnDelay frames has a 50 percent chance to try a spawn; if the randomly
      // chosen target is already in use nothing spawns and spawnTimer keeps growing, so the next
      // call tries again.
      if((spawnTimer > spawnDelay) && (randomBelow(2) == 0)) {
         /* Spawn a randomly selected target */
         int pos = randomBelow(targetSprites.length);
         if(!targetSprites[pos].getVisible() && (targetSprites[pos] != grabbedTarget)) {
            spawnTimer = 0;
            // New targets start 8 px left of the screen edge on the row at y 19.
            targetSprites[pos].setPosition(-8, 19);
            targetSprites[pos].setVisible(true);
            targetStates[pos] = 1;
         }
      }

      /* Update the targets' positions */
      for(int i = 0; i < targetSprites.length; i++) {
         if(targetSprites[i].getVisible() && (targetSprites[i] != grabbedTarget)) {
            switch (targetStates[i]) {
            case 1: // move to right
               int pos = targetSprites[i].getXPosition();
               targetSprites[i].setPosition(pos + 1, 19);
               // A target moves 1 px per call until it reaches x 75, then switches to falling in
               // the same column.
               if(pos == 74)
                  targetStates[i] = 2;
               break;
            case 2: // fall down
               pos = targetSprites[i].getYPosition();
               // The fall speeds up with height: from y 19 it goes 28, 42, 63, 94, and the test
               // below uses the y before this step.
               targetSprites[i].setPosition(75, pos + Math.max(pos/2, 1));

               // A missed target costs the points of its lane and shows hitSprite for 10 frames of
               // run(), once it has fallen below the 80 px high screen.
               if(pos >= 80) {
                  targetSprites[i].setVisible(false);
                  // Integer division by 3 maps the target to its lane value.
                  score -= lanePoints[i/3];
                  updateScoreDisplay();
                  hitSprite.setVisible(true);
                  hitFlashTimer = 10;

                  if(SaveData.isVibrationEnabled())
                     Vibrator.triggerVibrator(20);
                  getMelody((byte) 9);
               }
               break;
            }
         }
      }

   } // updateTargets()

   /*-----------------------------------------------------------------------------*
    * grabTarget()                                                                *
    *-----------------------------------------------------------------------------*/

   /**
    * Tries to grab a target in a specified lane.
    */

   public void grabTarget(int laneIndex)
   {

      // The start point is saved even if nothing is caught, since grabbing only succeeds when a
      // target lies under the hand.
      cursorStartX = cursor.getXPosition();
      cursorStartY = cursor.getYPosition();

      grabbedTarget    = null;

      int hotareaLeft = 0;
      int hotareaRight = 0;
      // The catch zone depends on the idle pose: frames 0 and 1 cover the hand's first 13 or 14
      // px, frame 2 covers px 12 to 21.
      switch (cursor.getFrame()) {
      case 0:
         hotareaLeft = 0;
         hotareaRight = 13;
         break;
      case 1:
         hotareaLeft = 0;
         hotareaRight = 14;
         break;
      case 2:
         hotareaLeft = 12;
         hotareaRight = 22;
         break;
      }

      hotareaLeft += cursorStartX; // translate to absolute coordinate
      hotareaRight += cursorStartX; // translate to absolute coordinate

      for(int i = 0; i < targetSprites.length; i++) {
         // Only targets still moving along the row can be grabbed, and the first one in index
         // order inside the zone wins.
         if(!targetSprites[i].getVisible() || (targetStates[i] != 1))
            continue;
         int spritePos = targetSprites[i].getXPosition();
         // Example: a cursor at x 25 in frame 1 catches a target whose left edge is at x 25 to 38.
         if((spritePos >= hotareaLeft) && (spritePos < hotareaRight)) {
            // deleteObject/insertObject used to move the target to another layer
            objectManager.deleteObject(targetSprites[i]);
            objectManager.insertObject(targetSprites[i], 13);
            grabbedTarget = targetSprites[i];
            if(i/3 == laneIndex) { // selected correct lane?
               pendingPoints  = lanePoints[laneIndex];
               targetLane = laneIndex;
               getMelody((byte) 0);
            } else { /* Hit the wrong target */
               // Example: pressing 2 for a lane 1 target gives -(5 + 20) = -25 points.
               pendingPoints = (byte) -(lanePoints[laneIndex] + lanePoints[i/3]);
               getMelody((byte) 2);
               // A wrong catch also resets the chosen pit's catch count to frame 0.
               pitSprites[laneIndex].setFrame(0);
               targetLane = -1;
            }
            break;
         }
      }

      /* Set hand frame and offset of the grabbed target (if any) */
      if(grabbedTarget != null) {
         // Lanes sit at x 0, 33 and 66; the pose depends on whether the hand starts within 3 px of
         // the lane, left of it or right of it, and each pose has its own offset where the target
         // hangs.
         int lanePos = 33 * laneIndex;
         if((lanePos - 4 < cursorStartX) && (cursorStartX < lanePos + 4)) {
            cursor.setFrame(4);
            grabOffsetX = 11;
            grabOffsetY = 27;
            grabbedTarget.setPosition(cursorStartX + grabOffsetX, cursorStartY + grabOffsetY);
         } else if(cursorStartX < lanePos) {
            cursor.setFrame(5);
            grabOffsetX = 24;
            grabOffsetY = 24;
            grabbedTarget.setPosition(cursorStartX + grabOffsetX, cursorStartY + grabOffsetY);
         } else {
            cursor.setFrame(3);
            grabOffsetX = 0;
            grabOffsetY = 25;
            grabbedTarget.setPosition(cursorStartX + grabOffsetX, cursorStartY + grabOffsetY);
         }

         /* Start automatic cursor movement */
         int targetY  = 16;
         // Example: from x 25 to lane 0 gives travelDx -25 and, with the idle y 14, travelDy 2, so
         // the move is horizontal.
         travelDx         = lanePos - cursor.getXPosition();
         travelDy         = targetY - cursorStartY;
         travelHorizontal = (Math.abs(travelDx) > travelDy);

         // Leaving state 1 blocks further key input until the return leg finishes.
         gameState = 2;
      }
   } // grabTarget()

   /*-----------------------------------------------------------------------------*
    * keyPressed()                                                                *
    *-----------------------------------------------------------------------------*/

   /**
    * Handles keypress events.
    */

   public void keyPressed (int keyCode)
   {
      /* Only react while the hands are idle */
      if(gameState == 1) {
         // Key codes 49 to 54 are the characters '1' to '6'; '5' and other keys are ignored.
         switch (keyCode)
         {
         case 49: // key 1: grab from lane 1
            grabTarget(0);
            break;
         case 50: // key 2: grab from lane 2
            grabTarget(1);
            break;
         case 51: // key 3: grab from lane 3
            grabTarget(2);
            break;
         case 52: // key 4: move left
            moveDirection = -1;
            break;
         case 54: // key 6: move right
            moveDirection = 1;
            break;
         }
      }
   } // keyPressed()

   /*-----------------------------------------------------------------------------*
    * keyReleased()                                                               *
    *-----------------------------------------------------------------------------*/

   /**
    * Handles keyrelease events.
    */

   public void keyReleased (int keyCode)
   {
      // Any release, not only of 4 or 6, stops the cursor.
      moveDirection = 0;
   } // keyReleased()

   /*-----------------------------------------------------------------------------*
    * keyRepeated()                                                               *
    *-----------------------------------------------------------------------------*/

   /**
    * Handles key autorepeat events.
    */

   public void keyRepeated (int keyCode)
   {
      // Repeats with a negative key code stop movement; repeats of digit keys leave moveDirection
      // unchanged.
      if(keyCode < 0)
         moveDirection = 0;
   } // keyRepeated()

   /*-----------------------------------------------------------------------------*
    * updateCursor()                                                              *
    *-----------------------------------------------------------------------------*/

   /**
    * Performs the horizontal cursor movement and the cursor throwing movement.
    */

   public void updateCursor()
   {

      int pos = cursor.getXPosition();
      if(gameState == 1) { // hands in positions for grabbing target?
         if(moveDirection == 0)
            return;
         if(moveDirection < 0) {
            if(pos == -4) {
               moveDirection = 0;
               return;
            }
            pos--;
         } else {
            // The cursor moves 1 px per frame and is held between x -4 and 62.
            if(pos == 62) { // cursor at right border?
               moveDirection = 0;
               return;
            }
            pos++;
         }
         cursor.setPosition(pos, cursor.getYPosition());
         cursor.setFrame(pos/21); // set moving icon state
      } else if((gameState == 2) || (gameState == 3)) {
         /* Move cursor and target across screen */
         int posY = cursor.getYPosition();

         if(travelHorizontal) {
            // The major axis steps 5 px per frame; the minor axis is start plus steps times the
            // smaller over the larger displacement, using integer math. Example: dx -25, dy 2
            // gives x 20, 15, 10, 5, 0 with y rising to 16 only at x 0.
            pos  += 5 * ((travelDx < 0) ? -1 : 1);
            posY  = cursorStartY + Math.abs(pos-cursorStartX)*Math.abs(travelDy)/Math.abs(travelDx) * ((travelDy < 0) ? -1 : 1);
         } else {
            posY += 5 * ((travelDy < 0) ? -1 : 1);
            pos   = cursorStartX + Math.abs(posY-cursorStartY)*Math.abs(travelDx)/Math.abs(travelDy) * ((travelDx < 0) ? -1 : 1);
         }

         cursor.setPosition(pos, posY);

         if(grabbedTarget != null) {
            grabbedTarget.setPosition(pos + grabOffsetX, posY + grabOffsetY);
         }

         // Steps are 5 px and are not clamped, so a leg ends on the first frame that reaches or
         // passes its end point.
         if((travelHorizontal && (travelDx > 0) && (pos >= cursorStartX + travelDx)) ||
               ((travelDx < 0) && (pos <= cursorStartX + travelDx)) ||
               (!travelHorizontal && (travelDy > 0) && (posY >= cursorStartY + travelDy)) ||
               ((travelDy < 0) && (posY <= cursorStartY + travelDy))) {
            if(gameState == 2) { // cursor reached target?
               cursorStartX = pos;
               cursorStartY = posY;
               // Reversing the displacement from the lane point sends the hand back along the same
               // line to where the grab began.
               travelDx         = -travelDx;
               travelDy         = -travelDy;
               gameState    = 3;
               int hand = cursor.getFrame();
               // Carrying poses 3, 4 and 5 map back to idle poses 2, 1 and 0.
               cursor.setFrame((hand == 3) ? 2 : ((hand == 4) ? 1 : 0)); // set back to Up
               grabbedTarget.setVisible(false);
               objectManager.deleteObject(grabbedTarget);
               objectManager.insertObject(grabbedTarget, 3);
               grabbedTarget = null;

               /* Handle pits */
               if(targetLane != -1) {
                  Sprite pit = pitSprites[targetLane];
                  int    pstate = pit.getFrame();
                  // A pit advances one frame per correct catch; a catch that finds it on frame 2
                  // while idle shows frame 3 and starts the sink, so from frame 0 three catches
                  // earn the bonus. Catches while sinking do not change the frame.
                  if((pstate == 2) && (pitStates[targetLane] == 0)) { // start the pit bonus animation?
                     pit.setFrame(3);
                     pitStates[targetLane] = 1;
                  } else if((pitStates[targetLane] == 0) ||             // pit not animating
                        (pitStates[targetLane] == 2)) {                // pit animating upwards
                     pit.setFrame((pstate+1) % 4);            // set next current pit frame
                  }
               }

               // Points are counted on arrival at the lane, not at the moment of grabbing.
               score += pendingPoints;
               updateScoreDisplay();
            } else {
               gameState = 1;
               // The idle pose is recomputed from x, as in manual movement.
               cursor.setFrame(cursor.getXPosition()/21);
            }
         }
      }

   }  // updateCursor()

   /*-----------------------------------------------------------------------------*
    * updateScoreDisplay()                                                        *
    *-----------------------------------------------------------------------------*/

   /**
    * Shows the current score on the screen.
    */

   public void updateScoreDisplay()
   {
      // The display has four digit slots, so the score itself is clamped to plus or minus 9999.
      if(score < -9999)   score = -9999;
      else if(score > 9999) score = 9999;
      int value = score;

      if(value < 0) {
         scoreDigits[0].setVisible(true);
         value = -value;
      } else {
         scoreDigits[0].setVisible(false);
      }

      // Digits are written right to left from slot 4 and stop once the value is used up, so 0
      // still shows one digit and slot 0 is never overwritten.
      int index = 4;
      do {
         scoreDigits[index].setVisible(true);
         scoreDigits[index].setFrame(value % 10);
         value /= 10;
         index--;
      } while((value != 0) && (index > 0));
      // The minus sign moves next to the leading digit. Example: -35 fills slots 4 and 3, index
      // ends at 2, so the sign sits at x 82 and slots 1 and 2 are hidden.
      scoreDigits[0].setPosition(70 + index * 6, 72);

      for(int i = index; i > 0; i--)
         scoreDigits[i].setVisible(false);

   } // updateScoreDisplay()

   /*-----------------------------------------------------------------------------*
    * updateTimer()                                                               *
    *-----------------------------------------------------------------------------*/

   /**
    * Looks how much time is still left and handles the numbers.
    */

   public boolean updateTimer()
   {

      // Counts half-seconds from pausedMillis, starting at 180, which gives 90 seconds of play.
      int secEst = 180 - (int) ((System.currentTimeMillis() - pausedMillis) / 500);
      // Blink when time is running out: the digits show on odd and hide on even half-seconds.
      if((secEst >> 1) <= 10) {
         boolean visible = (secEst % 2) == 1;
         for(int i = 0; i < 4; i++) timerDigits[i].setVisible(visible);
      }
      // Within the same second only the blinking above changes, and play continues while time is
      // left.
      if(remainingSeconds == secEst >> 1)
         return remainingSeconds != 0;
      // Once the half-second estimate goes negative, the value is held at 0, which ends the game.
      remainingSeconds = secEst >> 1;
      if(remainingSeconds < 0)
         remainingSeconds = 0;
      int seconds = remainingSeconds;

      /* Speed up the game as time runs out */
      if(remainingSeconds < 30) {
         // spawnInterval stays at 1 from the band above.
         spawnDelay = 20;
      } else if(remainingSeconds < 2 * 30) {
         spawnInterval = 1;
         spawnDelay    = 25;
      } else {
         spawnInterval = 2;
         spawnDelay    = 30;
      }

      /* Display the timer */
      timerDigits[0].setFrame(seconds / 60);
      // Example: 75 seconds shows 1 in the minutes slot, then 1 and 5.
      seconds = seconds % 60;
      timerDigits[2].setFrame(seconds / 10);
      timerDigits[3].setFrame(seconds % 10);
      // In the last six seconds a melody sounds once per second.
      if(remainingSeconds <= 6)
         getMelody((byte) 4);

      return remainingSeconds != 0;
   } // updateTimer()

   /*-----------------------------------------------------------------------------*
    * updateMoles()                                                               *
    *-----------------------------------------------------------------------------*/

   /**
    * Updates the pit animations.
    */

   public void updateMoles()
   {
      // Pits move 3 px per frame while animating; idle pits are left alone.
      for(int i = 0; i < 3; i++) {
         switch (pitStates[i]) {
         case 1: // move the pit sprite down
            int pos = pitSprites[i].getYPosition();
            pitSprites[i].setPosition(pitSprites[i].getXPosition(), pos + 3);
            // The test uses the y before moving: pit 0 sinks from 53 to 74 and then starts rising.
            if(pos < 69)
               break;
            pitSprites[i].setFrame(0);
            // The pit's catch count restarts at frame 0 when it begins to rise.
            pitStates[i] = 2;
            break;
         case 2: // move the pit sprite back up
            pos = pitSprites[i].getYPosition();
            pitSprites[i].setPosition(pitSprites[i].getXPosition(), pos - 3);
            // The pit stops at its start height, 53 for the first two pits and 56 for the third.
            if(pos - 3 > ((i < 2) ? 53 : 56))
               break;
            pitStates[i] = 0;
            // The bonus is twice the lane value, so the 20-point lane earns 40, and is kept apart
            // from score.
            bonusScore += lanePoints[i] * 2;
            break;
         }
      }

   } // updateMoles()

   /**
    * Runs one game: the loop ends when updateTimer reports no time left, or returns early without
    * recording a score when waitWhilePaused returns false.
    */
   public void run()
   {
      showLogo("4", 1);
      getMelody((byte) 7);
      // The timer in updateTimer measures from this moment.
      pausedMillis = System.currentTimeMillis();
      int cntr = 0;
      while(running)
      {
         if((cntr % spawnInterval) == 0)
            updateTargets();                 // move the airborne targets
         updateCursor();                     // move cursor
         running = updateTimer();            // update the timer display
         updateMoles();                      // animate the pits (if active)

         // spawnTimer counts every frame, even frames where targets do not move.
         spawnTimer++;                       // increase time (for spawn)

         if(hitFlashTimer != 0)
            if(--hitFlashTimer == 0)
               hitSprite.setVisible(false);

         redrawScreen();
         Thread.yield();

         if(!waitWhilePaused()) {
            gameThread = null;
            return;
         }
         cntr++;
      }

      // Only a score above zero counts as a win for the melody and the high score entry.
      playResultMelody(score > 0);
      if(SaveData.soundEnabled)
         stopMelody();

      /* Insert new entry into high score list and show it */
      SaveData.game.addScore(score, bonusScore, score > 0, false);
   }
} // class MoleGame
