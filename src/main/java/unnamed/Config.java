/*
 * Runs one level of the game as a state machine: tick updates and paint draws, both switching on
 * state (0 intro pan, 1 play, 2 level tally, 3 message reveal, 4 name entry, 5 pause, 6 ending).
 * The constructor only picks a scenery and creates the Scene, and the first tick runs initLevel to
 * lay out the board, create the actors and place the player. A view rectangle (position, size) is
 * panned by startMove and stepMove, by the direction keys in handleInput, and by keepPlayerInView.
 * updatePlayer drives the player's own states and sets outcome, which makes paintPlay fade out and
 * switch to the tally or the message screen. Several name-entry and message fields are static, so
 * they are shared by every instance.
 */
package unnamed;

public final class Config {
 /**
  * Screen state read by tick and paint. The values map to intro pan, play, tally, message, name
  * entry, pause and ending, in that order from 0 to 6.
  */
 public int state;
 /**
  * 0 while playing, 1 once the player's final animation at the goal has finished, 2 when challenge
  * lives run out. Any nonzero value stops the clock in playTurn and starts the fade in paintPlay.
  */
 private int outcome;
 public static int scenery;
 private int level;
 /**
  * Set to null by destroy and by updateEnding, so no method may use it after those run.
  */
 private Scene board;
 private Actor2 player;
 /**
  * Index into board.actors of the actor caught in catchRope. Player state 3 reads it on every
  * tick.
  */
 private int selectedIndex;
 /**
  * Top-left corner of the view in map coordinates. stepMove compares position plus half of size
  * with target, so target is where the view's centre should go.
  */
 private int[] position = new int[2];
 /**
  * Screen width and height, copied once in the constructor.
  */
 private int[] size = new int[2];
 /**
  * True while updatePlayer is walking the player. handleInput then leaves the direction keys to
  * the player instead of scrolling.
  */
 private boolean walking = false;
 /**
  * Set by handleInput when a direction key scrolled the view. playTurn runs updatePlayer before
  * handleInput, so updatePlayer and keepPlayerInView see the value from the previous tick.
  */
 private boolean scrolled = false;
 /**
  * Pan state written by startMove: moving stays true until stepMove reaches target, and speed is
  * the step in pixels per call.
  */
 public boolean moving = false;
 public int[] target = new int[2];
 public int speed;
 /**
  * True from the constructor until the first tick has run initLevel.
  */
 public boolean loading;
 /**
  * Intro step, counted from 0 to 2 by updateIntro.
  */
 private int phaseCounter;
 /**
  * Starting score for the level. initLevel sets it to 500 + level * 50, so level 2 gives 600.
  */
 public int limit = 500;
 public int elapsedSeconds;
 /**
  * Shared timestamp. It is reused by the intro wait, the game clock, the tally count-down, the
  * reward delay and the name-entry key timeout.
  */
 public long lastTime;
 public int fallCount;
 public int releaseCount;
 private String message;
 private Sprite revealSprite;
 private boolean spriteShown;
 /**
  * Message reveal state: the left x of the centred message, its y, the clip width revealed so far,
  * the current character, and whether that character is waiting to be revealed.
  */
 private static int msgX;
 private static int msgY;
 private static int msgWidth;
 private static int charIndex;
 private static boolean charReady = false;
 /**
  * 1 shows the tally, and 0 shows the extra-life panel between challenge levels.
  */
 private int winPhase;
 /**
  * Set when a challenge level is completed. paintWinPanel adds one life 2.5 s later and clears it.
  */
 public boolean pendingReward;
 public int tallyPhase;
 public int tallyCount;
 public int tallyTime;
 public int tallyReleases;
 public int tallyFalls;
 public int tallyTotal;
 /**
  * rankTable is 0 for the challenge total and 1 + level for a single level. rankPlace is the slot
  * from findRankSlot, or -1 when the score does not rank.
  */
 private static int rankTable;
 private static int rankPlace;
 /**
  * Shows the rank line on the name screen until the first key press.
  */
 private static boolean rankShown;
 private static int nameMaxLength = 6;
 private static String nameText;
 private static int lastKey;
 private static int keyIndex;
 // Multi-tap characters for the number keys 0-9
 public static char[][] keyChars = new char[][] {
  {'.', ',', '?', '!', '*', '+', '-'},
  {' ', '1'},
  {'A', 'B', 'C', '2'},
  {'D', 'E', 'F', '3'},
  {'G', 'H', 'I', '4'},
  {'J', 'K', 'L', '5'},
  {'M', 'N', 'O', '6', 'Ñ'},
  {'P', 'Q', 'R', 'S', '7'},
  {'T', 'U', 'V', '8'},
  {'W', 'X', 'Y', 'Z', '9'}
 };

 /**
  * Only the scenery and the Scene are prepared here. Layout and the player wait for the first
  * tick, after load has fetched the images.
  */
 public Config(int level) {
  this.level = level;
  // One of the three sceneries, the background, floor and map images that Scene loads by number.
  scenery = MathUtil.randomBetween(0, 2);
  board = new Scene(this.level);
  // Defers initLevel to the first tick.
  loading = true;
  size[0] = GameCanvas.screenWidth;
  size[1] = GameCanvas.screenHeight;
 }

 /**
  * Lays out the board, snaps the view centre to the right marker, then creates the actors and puts
  * a player with a 60x60 frame on the left marker. It also resets the clock and the penalty
  * counters for a fresh level.
  */
 private void initLevel() {
  loading = false;
  board.layout(size);
  state = 0;
  phaseCounter = 0;
  outcome = 0;
  position = new int[2];
  startMove(board.getRightMarker(), 10);
  while (moving) stepMove();
  board.createActors();
  int[] frameSize = new int[] {60, 60};
  int[] start = board.getLeftMarker();
  player = new Actor2(start[0], start[1], frameSize);
  limit = 500 + level * 50;
  elapsedSeconds = 0;
  releaseCount = 0;
  fallCount = 0;
  FontSelector.select(3);
  // Starts the intro's one-second wait from this moment.
  lastTime = GameCanvas.now;
 }

 public final void release() {
  board.dispose();
 }

 // Loads the scenery images, which initLevel's layout reads on the first tick.
 public final void load() {
  board.loadImages();
 }

 public final void paint(javax.microedition.lcdui.Graphics g) {
  // States 0 and 1 share paintPlay, which draws the HUD only in state 1. The pause state draws
  // just the background behind the menu.
  switch (state) {
   case 0:
   case 1:
    paintPlay(g);
    return;
   case 2:
    paintWin(g);
    return;
   case 3:
    paintOver(g);
    return;
   case 4:
    paintNameEntry(g);
    return;
   case 5:
    board.paintBackground(g);
    return;
   case 6:
    paintEnd(g);
    return;
  }
 }

 private void paintPlay(javax.microedition.lcdui.Graphics g) {
  // Draws nothing until initLevel has run, or after destroy has cleared the board and player.
  if (loading || board == null || player == null) return;
  if (outcome == 1 || outcome == 2) {
   // Once the closing transition has finished, leave the play screen
   if (fadeOnPlayer(g)) {
    if (outcome == 1) {
     enterWinState();
    } else {
     startMessage();
    }
    // The next state is chosen before the board and player are released. destroy also clears
    // GameCanvas.baseImage, so paintWin loads its own image.
    destroy();
    return;
   }
  }
  // Board first, then the player, then the actors, so the actors are drawn over the player.
  board.paint(g);
  player.draw(g, position[0], position[1]);
  board.paintActors(g);
  if (state == 1) paintHud(g);
 }

 private boolean fadeOnPlayer(javax.microedition.lcdui.Graphics g) {
  // Returns the result of drawFadeTransition, which paintPlay treats as the fade having finished.
  int[] pos = player.toScreen(position[0], position[1]);
  // The screen point is shifted right by half the player's width and up by half its height before
  // it is used as the fade centre.
  pos[0] += player.size[0] >> 1;
  pos[1] -= player.size[1] >> 1;
  return GameCanvas.drawFadeTransition(g, pos, 5);
 }

 /**
  * Shows the clock as minutes:seconds with the seconds zero-padded, so 125 s reads "2:05". From 10
  * minutes on the text starts one default character width further left, to fit the extra digit.
  */
 private void paintHud(javax.microedition.lcdui.Graphics g) {
  int seconds = elapsedSeconds % 60;
  int minutes = elapsedSeconds / 60;
  String time = new StringBuffer().append(minutes).append(":").toString();
  time = seconds > 9 ? new StringBuffer().append(time).append(seconds).toString()
   : new StringBuffer().append(time).append("0").append(seconds).toString();
  GameCanvas.textRenderer.drawText(g, time, minutes < 10 ? 78 : 78 - FontSelector.getFont().defaultCharWidth, 5, 0);
  // In the challenge the lives count is shown, drawn highlighted while the player is hurt.
  if (isChallenge()) {
   if (player.isHurt()) {
    GameCanvas.textRenderer.drawTextHighlighted(g, new StringBuffer().append("d ").append(getLives()).toString(), 10, 5, 0);
   } else {
    GameCanvas.textRenderer.drawText(g, new StringBuffer().append("a ").append(getLives()).toString(), 10, 5, 0);
   }
  } else {
   GameCanvas.textRenderer.drawText(g,
    new StringBuffer().append(!player.isHurt() ? "a" : "d").append(" u").toString(), 10, 5, 0);
  }
  GameCanvas.drawSoftKeys(g, false, true);
 }

 private static boolean isChallenge() {
  return GameCanvas.challengeMode;
 }

 private static int getLives() {
  return GameCanvas.lives;
 }

 private void handleInput() {
  scrolled = false;
  // View scrolling is ignored while the player is being walked with the same keys. Any manual
  // scroll cancels an automatic pan.
  if (!walking) {
   // Scrolling up is limited to 20 px past the map height, and scrolling down stops at 0.
   if (GameCanvas.inputHandler.isUpHeld() && position[1] < board.getMapHeight() + 20) {
    position[1] = position[1] + 5;
    scrolled = true;
    moving = false;
   }
   if (GameCanvas.inputHandler.isDownHeld()) {
    position[1] = position[1] - 5;
    if (position[1] < 0) position[1] = 0;
    scrolled = true;
    moving = false;
   }
   if (GameCanvas.inputHandler.isLeftHeld()) {
    position[0] = position[0] - 5;
    scrolled = true;
    moving = false;
   }
   if (GameCanvas.inputHandler.isRightHeld()) {
    position[0] = position[0] + 5;
    scrolled = true;
    moving = false;
   }
  }
  // A pan started elsewhere keeps advancing here, unless a key press in this call has just
  // cancelled it.
  if (moving) stepMove();
  if (position[1] < 0) position[1] = 0;
 }

 private void startMove(int[] destination, int speed) {
  // Copies the point so later changes to the caller's array do not move the pan.
  target[0] = destination[0];
  target[1] = destination[1];
  this.speed = speed;
  moving = true;
 }

 // Moves the view one step so that its centre approaches the target
 private void stepMove() {
  boolean arrived = true;
  // Each axis steps by speed and snaps exactly onto the target if it would pass it. For example,
  // with half-height 160, position 235, target 400 and speed 10, the centre would reach 405, so
  // position becomes 240.
  if (position[1] + (size[1] >> 1) < target[1]) {
   position[1] = position[1] + speed;
   if (position[1] + (size[1] >> 1) > target[1]) {
    position[1] = target[1] - (size[1] >> 1);
   }
   arrived = false;
  } else if (position[1] + (size[1] >> 1) > target[1]) {
   position[1] = position[1] - speed;
   if (position[1] + (size[1] >> 1) < target[1]) {
    position[1] = target[1] - (size[1] >> 1);
   }
   // The view cannot go below 0, so reaching 0 counts as arrived on y even if the target lies
   // lower.
   if (position[1] < 0) {
    position[1] = 0;
    arrived = true;
   } else {
    arrived = false;
   }
  }
  if (position[0] + (size[0] >> 1) < target[0]) {
   position[0] = position[0] + speed;
   if (position[0] + (size[0] >> 1) > target[0]) {
    position[0] = target[0] - (size[0] >> 1);
   }
   arrived = false;
  } else if (position[0] + (size[0] >> 1) > target[0]) {
   position[0] = position[0] - speed;
   if (position[0] + (size[0] >> 1) < target[0]) {
    position[0] = target[0] - (size[0] >> 1);
   }
   arrived = false;
  }
  // The pan ends only when neither axis had to move in this call.
  moving = !arrived;
 }

 public final void tick() {
  // The first tick finishes setup and starts music track 1.
  if (loading) {
   initLevel();
   GameCanvas.musicPlayer.play(1, true);
  }
  switch (state) {
   case 0:
    updateIntro();
    // Key states are reset on every intro tick. handleInput here mostly advances the pan that
    // updateIntro started.
    KeyInput.resetPressed();
    KeyInput.resetHeld();
    handleInput();
    board.update(position, size);
    return;
   case 1:
    // Player update comes before handleInput, so walking and the previous tick's scrolled flag are
    // settled in that order.
    playTurn();
    handleInput();
    board.update(position, size);
    checkPause();
    return;
   case 2:
    updateWin();
    return;
   case 3:
    updateMessage();
    return;
   case 4:
    updateNameEntry();
    return;
   case 5:
    checkPause();
    return;
   case 6:
    updateEnding();
    return;
  }
 }

 private void checkPause() {
  // The right soft key toggles between play and pause. This method is called only from states 1
  // and 5.
  if (state != 5 && KeyInput.wasRightSoftPressed()) {
   pauseForMenu();
   return;
  }
  if (state == 5 && KeyInput.wasRightSoftPressed()) {
   resumeFromPause();
  }
 }

 /**
  * Frees the map images, the player's images and font 3, and collects garbage before loading the
  * menu font and the selector image.
  */
 private void pauseForMenu() {
  GameCanvas.menuActive = true;
  state = 5;
  board.map.releaseImages();
  player.sprite.releaseImages();
  FontSelector.unload(3);
  System.gc();
  FontSelector.load(1);
  GameCanvas.cursorImage = GameCanvas.loadImage("/selector.png");
 }

 /**
  * Undoes pauseForMenu: drops the menu font and cursor, then has the map and player sprite reset
  * and reselects the play font.
  */
 public final void resumeFromPause() {
  GameCanvas.menuActive = false;
  state = 1;
  FontSelector.unload(1);
  GameCanvas.cursorImage = null;
  System.gc();
  board.map.reset();
  player.sprite.reset();
  FontSelector.select(3);
 }

 /**
  * Both waits compare against the same lastTime from initLevel. The second one is therefore
  * already met when the first pan stops, and the player pan starts at once.
  */
 private void updateIntro() {
  // Intro: after 1 s the view pans to the centre marker, if there is one, then to the player, and
  // then play starts. phaseCounter advances even when there is no centre marker.
  if (!moving && phaseCounter == 0 && GameCanvas.now - lastTime > 1000L) {
   int[] center;
   if ((center = board.getCenterMarker()) != null) {
    startMove(center, 4);
   }
   phaseCounter++;
  }
  if (!moving && phaseCounter == 1 && GameCanvas.now - lastTime > 1000L) {
   startMove(player.getPosition(), 4);
   phaseCounter++;
  }
  if (!moving && phaseCounter == 2) {
   state = 1;
  }
 }

 private void playTurn() {
  // The clock stops once outcome is set, so goal and game over freeze elapsedSeconds for the
  // score.
  if (outcome == 0) {
    advanceTime();
  }
  updatePlayer();
 }

 private void advanceTime() {
  // Counts whole seconds. lastTime jumps to now, so any time beyond one second is dropped; a 1300
  // ms gap adds just one second.
  if (GameCanvas.now - lastTime > 1000L) {
   elapsedSeconds++;
   lastTime = GameCanvas.now;
  }
 }

 /**
  * Clears the name and the key cycle. rankShown keeps the rank line up until the first key press.
  */
 private void startNameEntry() {
  state = 4;
  nameText = "";
  lastKey = -1;
  keyIndex = 0;
  lastTime = GameCanvas.now;
  rankShown = true;
  FontSelector.select(0);
 }

 private void startMessage() {
  state = 3;
  charIndex = 0;
  charReady = false;
  spriteShown = true;
  FontSelector.select(2);
  message = GameCanvas.getText(41);
  // Centres the message on the screen. The clip starts at the width of the first character, so
  // that character shows at once.
  msgX = GameCanvas.centerX - (GameCanvas.textRenderer.stringWidth(message) >> 1);
  msgY = 17;
  msgWidth = FontSelector.getFont().charWidth(message.charAt(charIndex));
 }

 /**
  * Reveals the message one character per sprite animation. When a character is ready, the clip
  * widens by its width; then the sprite plays its animation, and when it finishes the next
  * character becomes ready and the sprite switches between sequences 0 and 1. A space is widened
  * and skipped at once, without an animation.
  */
 private void updateMessage() {
  // Nothing advances until paintOver has created the sprite on its first call.
  if (revealSprite == null) return;
  if (charReady) {
   charReady = false;
   spriteShown = true;
   // Each revealed character widens the clip by its width plus the glyph padding, and the
   // sprite moves by the same step to stay at the edge of the revealed text.
   int step = FontSelector.getFont().charWidth(message.charAt(charIndex)) + FontSelector.getFont().glyphPadding;
   msgWidth += step;
   revealSprite.offsetX = revealSprite.offsetX + step;
   if (message.charAt(charIndex) == ' ') {
    spriteShown = false;
    charReady = true;
    charIndex++;
   }
  } else if (revealSprite.finished) {
   charIndex++;
   revealSprite.setSequence(revealSprite.sequence == 0 ? 1 : 0);
   if (charIndex < message.length()) {
    charReady = true;
   } else {
    charReady = false;
   }
   spriteShown = false;
  } else {
   revealSprite.advance();
  }
  // The right soft key leaves this screen at any point in the reveal.
  if (KeyInput.wasRightSoftPressed()) {
   rankTable = 0;
   rankPlace = GameCanvas.findRankSlot(rankTable, entryScore());
   // Name entry is offered here only when GameCanvas.challengeLevel is above 0 and a rank slot was
   // found for this score.
   if (GameCanvas.challengeLevel > 0 && rankPlace != -1) {
    // Font 2 and the current image are freed before win.png is loaded as the name-entry
    // background.
    FontSelector.unload(2);
    GameCanvas.baseImage = null;
    System.gc();
    GameCanvas.baseImage = GameCanvas.loadImage("/win.png");
    startNameEntry();
   } else {
    GameCanvas.setState(5, true);
   }
  }
 }

 private void paintOver(javax.microedition.lcdui.Graphics g) {
  // The first paint in this state only loads the image and builds the sprite, and draws nothing.
  if (revealSprite == null) {
   FontSelector.select(2);
   GameCanvas.baseImage = GameCanvas.loadImage("/GameOver.png");
   // The sprite is placed 5 px right of and below the message origin, and updateMessage moves it
   // along with the revealed text.
   revealSprite = new Sprite(0, LevelData.imagePaths[0], LevelData.animPaths[0], 0, 0,
    LevelData.sheetCount);
   revealSprite.reset();
   revealSprite.setSequence(0);
   revealSprite.offsetX = msgX + 5;
   revealSprite.offsetY = msgY + 5;
   return;
  }
  GameCanvas.drawImageAt(g, GameCanvas.baseImage, 0, 0, 0);
  if (message == null) return;
  // Reveal the message only up to the characters typed so far
  g.setClip(msgX, msgY, msgWidth, FontSelector.getHeight());
  GameCanvas.textRenderer.drawText(g, message, msgX, msgY, 0);
  // Restores the full clip so the soft keys and the sprite are not cut to the message area.
  g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  GameCanvas.drawSoftKeys(g, false, true);
  if (spriteShown) {
   revealSprite.paint(g);
  }
 }

 /**
  * Unloads font 3, disposes of the player and board and nulls them, which makes paintPlay's guard
  * return early. It also clears baseImage.
  */
 public final void destroy() {
  FontSelector.unload(3);
  if (player != null) player.dispose();
  player = null;
  if (board != null) board.dispose();
  board = null;
  GameCanvas.baseImage = null;
 }

 private void updatePlayer() {
  // Player states: 0 and 1 are on the ground under key control, 2 is in the air, 3 is hanging from
  // a caught actor, 4 is falling, 5 is walking to the right marker and 6 is the final animation.
  switch (player.state) {
   case 0:
   case 1:
    // Ground input is skipped in a tick that follows a manual scroll.
    if (!scrolled) {
     if (GameCanvas.inputHandler.isLeftHeld()) {
      // The player may walk left only while x is above -30, and right only while x is less than 30
      // px past mapBounds[2].
      if (player.getPosition()[0] > -30) {
       player.move(0, 2);
       walking = true;
      }
     } else if (GameCanvas.inputHandler.isRightHeld()) {
      if (player.getPosition()[0] < board.mapBounds[2] + 30) {
       player.move(1, 2);
       walking = true;
      }
     } else if (KeyInput.wasFirePressed()) {
      // Fire gives a low jump while the player is within 30 px of the map's horizontal range, and
      // a high jump outside it.
      if (player.getPosition()[0] > -30
       && player.getPosition()[0] < board.mapBounds[2] + 30) {
       player.jumpLow();
      } else {
       player.jumpHigh();
      }
      walking = false;
     } else {
      // With no key, the player is reset and stops walking.
      walking = false;
      player.reset();
     }
     player.sprite.advance();
    }
    break;
   case 2:
   {
    // While update returns true the rope and goal checks run. Otherwise the player drops into the
    // falling state.
    if (player.update()) {
     catchRope();
     checkGoal();
    } else {
     player.setState(4);
    }
   }
    break;
   case 3:
    // The player is pinned each tick to the caught actor's target point and side.
    player.setPosition(board.actors[selectedIndex].target, board.actors[selectedIndex].getSide());
    // Fire launches with the actor's full vector and counts as a release. Down launches with only
    // the third component once stepSlack returns false, and that is not counted.
    if (KeyInput.wasFirePressed()) {
     int[] launchVector = board.actors[selectedIndex].release();
     player.launch(launchVector[0], launchVector[1], launchVector[2]);
     releaseCount++;
    } else if (GameCanvas.inputHandler.isDownHeld() && !board.actors[selectedIndex].stepSlack()) {
     int[] launchVector = board.actors[selectedIndex].release();
     player.launch(0, 0, launchVector[2]);
    }
    break;
   case 4:
    // After game over this state does nothing more.
    if (outcome == 2) return;
    // Once the fall animation ends, the fall is counted, the player is put back at its reset
    // position and the view pans there at speed 10.
    if (player.sprite.finished) {
     fallCount++;
     if (isChallenge()) {
      GameCanvas.lives = GameCanvas.lives - 1;
      // In the challenge each fall uses up one life. Going below zero clamps it to 0 and starts
      // the game-over transition handled in paintPlay.
      if (GameCanvas.lives < 0) {
       GameCanvas.lives = 0;
       outcome = 2;
       GameCanvas.musicPlayer.releaseAll();
       if (GameCanvas.soundOn) {
        GameCanvas.musicPlayer.loadTrack(3);
        GameCanvas.musicPlayer.play(3, false);
       }
       return;
      }
     }
     player.setState(0);
     player.resetPosition();
     startMove(player.getPosition(), 10);
    } else {
     player.sprite.advance();
    }
    break;
   case 5:
    // The player walks 1 px per tick to the right marker's x, then plays its final animation.
    // outcome 1 is set when that animation finishes.
    if (player.getPosition()[0] > board.rightMarker[0]) {
     player.move(0, 1);
    } else if (player.getPosition()[0] < board.rightMarker[0]) {
     player.move(1, 1);
    } else {
     player.direction = 0;
     player.setState(6);
    }
    player.sprite.advance();
    break;
   case 6:
    if (!player.sprite.finished) {
     player.sprite.advance();
    } else {
     outcome = 1;
    }
    break;
  }
  keepPlayerInView();
 }

 /**
  * Looks first for a ready actor whose endpoints cross the player's feet line, and only then for
  * one that crosses the waist line. The first hit makes the player fall and sets the actor's
  * target to the crossing point.
  */
 private void catchRope() {
  int[] hit = null;
  for (int i = 0; hit == null && i < board.actors.length; i++) {
   if (board.actors[i].isReady()
    && (hit = MathUtil.intersectLines(board.actors[i].getEndpoints(), player.feetLine)) != null) {
    player.fall();
    board.actors[i].setTarget(hit);
    selectedIndex = i;
    return;
   }
  }
  for (int i = 0; hit == null && i < board.actors.length; i++) {
   if (board.actors[i].isReady()
    && (hit = MathUtil.intersectLines(board.actors[i].getEndpoints(), player.waistLine)) != null) {
    player.fall();
    board.actors[i].setTarget(hit);
    selectedIndex = i;
    return;
   }
  }
 }

 /**
  * The goal is reached only when the feet line's y passes bounds[1] and one end of the head line
  * lies inside the bounds rectangle. The player is then set to state 5 at y bounds[1], and music
  * track 2 replaces the level music.
  */
 private void checkGoal() {
  int[] bounds = board.boundsRect;
  if (player.feetLine[1] > bounds[1]) {
   int[] p0 = new int[2];
   p0[0] = player.headLine[0];
   p0[1] = player.headLine[1];
   int[] p1 = new int[2];
   p1[0] = player.headLine[2];
   p1[1] = player.headLine[3];
   if (MathUtil.contains(p0, bounds) || MathUtil.contains(p1, bounds)) {
    player.setState(5);
    player.setY(bounds[1]);
    GameCanvas.musicPlayer.releaseAll();
    if (GameCanvas.soundOn) {
     GameCanvas.musicPlayer.loadTrack(2);
     GameCanvas.musicPlayer.play(2, false);
    }
   }
  }
 }

 /**
  * Compares the player's edges with the view rectangle on both axes.
  */
 private void keepPlayerInView() {
  if (!scrolled) {
   boolean outsideX;
   if (player.getRight() < position[0]) {
    outsideX = true;
   } else if (player.getLeft() > position[0] + size[0]) {
    outsideX = true;
   } else {
    outsideX = false;
   }
   boolean outsideY;
   if (player.getBottom() > position[1] + size[1]) {
    outsideY = true;
   } else if (player.getTop() < position[1]) {
    outsideY = true;
   } else {
    outsideY = false;
   }
   if (outsideX || outsideY) {
    int panSpeed;
    // When the player leaves the view, the view pans back to it: fast (10) while it is jumping,
    // hurt or idle, otherwise slowly (2). This is skipped in any tick in which the player scrolled
    // the view.
    if (player.isJumping() || player.isHurt() || player.isIdle()) {
     panSpeed = 10;
    } else {
     panSpeed = 2;
    }
    startMove(player.getPosition(), panSpeed);
   }
  }
 }

 /**
  * winPhase 1 shows the tally, and tallyPhase -1 makes paintTally reset its counters on the first
  * paint.
  */
 private void enterWinState() {
  state = 2;
  winPhase = 1;
  tallyPhase = -1;
 }

 private void updateWin() {
  switch (winPhase) {
   case 0:
    // Accept is ignored until paintWinPanel has granted the pending reward.
    if (pendingReward) return;
    if (KeyInput.wasAcceptPressed()) {
     // Hands control to GameCanvas state 8.
     GameCanvas.setState(8, true);
    }
    return;
   case 1:
    if (KeyInput.wasAcceptPressed()) {
     if (isChallenge()) {
      // In the challenge the level score is added to the run's total. Play then shows the extra
      // life panel before the next level, or the ending after the last one.
      GameCanvas.challengeScore += remainingScore();
      // Restarts lastTime so the panel's 1 s blink and 2.5 s reward are timed from this press.
      lastTime = GameCanvas.now;
      // A true result ends the run with the ending scene instead of the extra-life panel.
      if (GameCanvas.nextChallengeLevel()) {
       startEnding();
       return;
      } else {
       pendingReward = true;
       winPhase = 0;
       return;
      }
     }
     // Each level has its own table, so level 0 uses table 1. Table 0 holds challenge totals.
     rankTable = 1 + level;
     rankPlace = GameCanvas.findRankSlot(rankTable, remainingScore());
     if (rankPlace != -1) {
      startNameEntry();
     } else {
      GameCanvas.setState(8, true);
     }
    }
    return;
  }
 }

 private void paintWin(javax.microedition.lcdui.Graphics g) {
  // destroy cleared baseImage before this state began, so the first paint loads win.png and font
  // 0.
  if (GameCanvas.baseImage == null) {
   GameCanvas.baseImage = GameCanvas.loadImage("/win.png");
   FontSelector.load(0);
  }
  GameCanvas.drawImageAt(g, GameCanvas.baseImage, 0, 0, 0);
  switch (winPhase) {
   case 0:
    FontSelector.select(0);
    GameCanvas.textRenderer.drawTextStyled(g, GameCanvas.getText(42), GameCanvas.centerX, 5, 1, 1);
    paintWinPanel(g);
    // The accept soft key is shown only after the reward is granted, matching updateWin, which
    // ignores accept while pendingReward is set.
    GameCanvas.drawSoftKeys(g, !pendingReward, false);
    return;
   case 1:
    FontSelector.select(0);
    GameCanvas.textRenderer.drawWrapped(g, GameCanvas.getText(45), GameCanvas.centerX, 5, 1,
     GameCanvas.screenWidth - 20, 0);
    paintTally(g);
    GameCanvas.drawSoftKeys(g, true, false);
    return;
  }
 }

 /**
  * After 1 s the lives text is drawn with style 1, and after 2.5 s one life is added. The border
  * is 20 px wider and taller than the lives text and is centred on the screen at y 70.
  */
 private void paintWinPanel(javax.microedition.lcdui.Graphics g) {
  GameCanvas.textRenderer.drawWrapped(g, GameCanvas.getText(43), GameCanvas.centerX, 25, 1,
   GameCanvas.screenWidth - 20, 0);
  int blinkState = -1;
  if (pendingReward && GameCanvas.now - lastTime > 1000) {
   blinkState = 1;
  }
  if (pendingReward && GameCanvas.now - lastTime > 2500) {
   GameCanvas.lives = GameCanvas.lives + 1;
   pendingReward = false;
  }
  FontSelector.select(3);
  int panelWidth = GameCanvas.textRenderer.stringWidth(new StringBuffer().append("a  ").append(GameCanvas.lives).toString()) + 20;
  int panelHeight = FontSelector.getHeight() + 20;
  GameCanvas.drawAnimatedBorder(g, GameCanvas.centerX - (panelWidth >> 1), 70,
   panelWidth, panelHeight, GameCanvas.highlightColors);
  GameCanvas.textRenderer.drawTextStyled(g, new StringBuffer().append("a  ").append(GameCanvas.lives).toString(), GameCanvas.centerX, 80, 1, blinkState);
  FontSelector.select(0);
  GameCanvas.textRenderer.drawText(g, GameCanvas.getText(44), GameCanvas.centerX, 110, 1);
  GameCanvas.textRenderer.drawText(g, new StringBuffer().append("").append(GameCanvas.challengeScore).toString(), GameCanvas.centerX, 110 + FontSelector.getHeight(), 1);
 }

 /**
  * Animates the score breakdown, one step per paint call. Phase 0 counts the limit up by 10, phase
  * 1 counts the time down every 20 ms, phase 2 counts the releases every 200 ms, phase 3 counts
  * the falls every 300 ms, and phase 4 shows the final score. tallyTotal collects limit minus
  * seconds, releases and falls times 10, the same sum as remainingScore.
  */
 private void paintTally(javax.microedition.lcdui.Graphics g) {
  if (tallyPhase == -1) {
   tallyPhase++;
   this.tallyCount = 0;
   tallyTime = elapsedSeconds;
   tallyReleases = 0;
   tallyFalls = 0;
   tallyTotal = 0;
  }
  GameCanvas.textRenderer.drawText(g, GameCanvas.getText(40), 10, 40, 0);
  if (tallyPhase == 0) {
   GameCanvas.textRenderer.drawText(g, new StringBuffer().append("").append(this.tallyCount).toString(),
    GameCanvas.screenWidth - 10, 40, 2);
   this.tallyCount += 10;
   // The limit is always a multiple of 10, so the count meets it exactly. With limit 550 the
   // screen shows 0 up to 540 and then "+550".
   if (this.tallyCount == limit) {
    tallyTotal += limit;
    tallyPhase++;
   }
  } else if (tallyPhase > 0) {
   GameCanvas.textRenderer
    .drawText(g, new StringBuffer().append("+").append(limit).toString(), GameCanvas.screenWidth - 10, 40, 2);
  }
  GameCanvas.textRenderer.drawText(g, GameCanvas.getText(46), 10, 60, 0);
  if (tallyPhase < 1) {
   int seconds = elapsedSeconds % 60;
   int minutes = elapsedSeconds / 60;
   String text = new StringBuffer().append("").append(minutes).append(":").toString();
   text = seconds > 9 ? new StringBuffer().append(text).append(seconds).toString()
    : new StringBuffer().append(text).append("0").append(seconds).toString();
   GameCanvas.textRenderer.drawText(g, text, GameCanvas.screenWidth - 10, 60, 2);
  } else if (tallyPhase == 1) {
   int seconds = tallyTime % 60;
   int minutes = tallyTime / 60;
   String text = new StringBuffer().append("").append(minutes).append(":").toString();
   text = seconds > 9 ? new StringBuffer().append(text).append(seconds).toString()
    : new StringBuffer().append(text).append("0").append(seconds).toString();
   GameCanvas.textRenderer.drawText(g, text, GameCanvas.screenWidth - 10, 60, 2);
   if (GameCanvas.now - lastTime > 20) {
    tallyTime = tallyTime - 1;
    lastTime = GameCanvas.now;
   }
   if (tallyTime == 0) {
    tallyPhase++;
    tallyTotal -= elapsedSeconds;
   }
  } else if (tallyPhase > 1) {
   GameCanvas.textRenderer
    .drawText(g, new StringBuffer().append("-").append(elapsedSeconds).toString(), GameCanvas.screenWidth - 10, 60, 2);
  }
  GameCanvas.textRenderer.drawText(g, GameCanvas.getText(47), 10, 80, 0);
  if (tallyPhase < 2) {
   GameCanvas.textRenderer.drawText(g, "0", GameCanvas.screenWidth - 10, 80, 2);
  } else if (tallyPhase == 2) {
   GameCanvas.textRenderer
    .drawText(g, new StringBuffer().append("").append(tallyReleases).toString(), GameCanvas.screenWidth - 10, 80, 2);
   if (GameCanvas.now - lastTime > 200) {
    tallyReleases = tallyReleases + 1;
    lastTime = GameCanvas.now;
   }
   if (tallyReleases == releaseCount) {
    tallyPhase++;
    tallyTotal -= releaseCount;
   }
  } else if (tallyPhase > 2) {
   GameCanvas.textRenderer
    .drawText(g, new StringBuffer().append("-").append(releaseCount).toString(), GameCanvas.screenWidth - 10, 80, 2);
  }
  GameCanvas.textRenderer.drawText(g, GameCanvas.getText(48), 10, 100, 0);
  if (tallyPhase < 3) {
   GameCanvas.textRenderer.drawText(g, "0x10", GameCanvas.screenWidth - 10, 100, 2);
  } else if (tallyPhase == 3) {
   GameCanvas.textRenderer
    .drawText(g, new StringBuffer().append("").append(tallyFalls).append("x10").toString(),
     GameCanvas.screenWidth - 10, 100, 2);
   if (GameCanvas.now - lastTime > 300) {
    tallyFalls++;
    lastTime = GameCanvas.now;
   }
   if (tallyFalls == fallCount) {
    tallyPhase++;
    tallyTotal -= fallCount * 10;
   }
  } else if (tallyPhase > 3) {
   GameCanvas.textRenderer.drawText(g, new StringBuffer().append("-").append(fallCount).append("x10").toString(), GameCanvas.screenWidth - 10, 100,
    2);
  }
  // Until the last phase the running tallyTotal is shown plainly, and then remainingScore is shown
  // with style 1.
  if (tallyPhase < 4) {
   GameCanvas.textRenderer.drawTextStyled(g, new StringBuffer().append(GameCanvas.getText(49)).append("  ").append(tallyTotal).toString(), GameCanvas.centerX, 120, 1,
    -1);
  } else {
   GameCanvas.textRenderer.drawTextStyled(g,
    new StringBuffer().append(GameCanvas.getText(49)).append("  ").append(remainingScore()).toString(), GameCanvas.centerX, 120, 1, 1);
  }
 }

 // Level score: time limit minus elapsed seconds, pushes and ten points per fall
 private int remainingScore() {
  return limit - elapsedSeconds - releaseCount - fallCount * 10;
 }

 // The score that name entry ranks, shows and saves: the run's total in the challenge
 private int entryScore() {
  return isChallenge() ? GameCanvas.challengeScore : remainingScore();
 }

 /**
  * The ending keeps scrolling through handleInput. The left soft key is accepted only after the
  * pan stops, and the board is disposed of in both branches.
  */
 private void updateEnding() {
  handleInput();
  board.update(position, size);
  if (!moving && KeyInput.wasLeftSoftPressed()) {
   rankTable = 0;
   rankPlace = GameCanvas.findRankSlot(rankTable, entryScore());
   if (rankPlace != -1) {
    board.dispose();
    board = null;
    System.gc();
    GameCanvas.baseImage = GameCanvas.loadImage("/win.png");
    startNameEntry();
   } else {
    board.dispose();
    board = null;
    GameCanvas.setState(5, true);
   }
  }
 }

 /**
  * Multi-tap name entry. A new key appends its first character. The same key again within 1.5 s
  * replaces the last character with the next one in its row, so key 2 pressed twice gives "B", and
  * a fifth press wraps back to "A".
  */
 private void updateNameEntry() {
  int key;
  if ((key = KeyInput.pollPressedKey()) != -1) {
   rankShown = false;
   // At full length only a repeat of the same key, which cycles the last character, is accepted.
   if (nameText.length() >= nameMaxLength && lastKey != key) return;
   // Pressing the same key again within the timeout cycles the last character
   if (lastKey == key && (GameCanvas.now - lastTime <= 1500 || lastKey == -1)) {
    lastTime = GameCanvas.now;
    lastKey = key;
    keyIndex = keyIndex + 1;
    if (keyIndex >= keyChars[key].length) keyIndex = 0;
    nameText = nameText.substring(0, nameText.length() - 1);
    nameText = new StringBuffer().append(nameText).append(keyChars[key][keyIndex]).toString();
   } else {
    lastTime = GameCanvas.now;
    lastKey = key;
    keyIndex = 0;
    nameText = new StringBuffer().append(nameText).append(keyChars[key][keyIndex]).toString();
   }
  } else if (GameCanvas.now - lastTime > 1500 && lastKey != -1) {
   keyIndex = 0;
   lastKey = -1;
  }
  // The left soft key saves, but only once the name is not empty.
  if (!nameText.equals("") && KeyInput.wasLeftSoftPressed()) {
   saveScore(rankTable, entryScore(), nameText);
   return;
  }
  if (KeyInput.wasRightSoftPressed()) {
   deleteChar();
  }
 }

 /**
  * Stores the entry and persists the tables, then goes to GameCanvas state 5 in the challenge or
  * state 8 otherwise.
  */
 private static void saveScore(int table, int score, String name) {
  GameCanvas.insertScore(table, score, name);
  GameCanvas.persistRanks(true);
  if (isChallenge()) {
   GameCanvas.setState(5, true);
  } else {
   GameCanvas.setState(8, true);
  }
 }

 /**
  * Also ends the key cycle, so the next press appends instead of replacing.
  */
 private void deleteChar() {
  if (nameText.length() > 0) {
   nameText = nameText.substring(0, nameText.length() - 1);
   lastKey = -1;
   keyIndex = 0;
   lastTime = GameCanvas.now;
  }
 }

 private void paintNameEntry(javax.microedition.lcdui.Graphics g) {
  GameCanvas.drawImageAt(g, GameCanvas.baseImage, 0, 0, 0);
  String displayName = nameText;
  // Blinking cursor while no key is being cycled
  if (lastKey == -1 && nameText.length() < nameMaxLength
   && (GameCanvas.now >> 3) % 2 > 0) {
    displayName = new StringBuffer().append(displayName).append("-").toString();
  }
  FontSelector.select(0);
  // Outside the challenge the title shows the level as one-based, so level 0 reads as 1.
  GameCanvas.textRenderer.drawText(g, isChallenge() ? GameCanvas.getText(50)
   : new StringBuffer().append(GameCanvas.getText(40)).append(" ").append(level + 1).toString(),
   GameCanvas.centerX, 5, 1);
  if (rankShown) {
   // The rank is shown one-based, and the score line goes below however many lines the wrapped
   // rank text used.
   int lineY = GameCanvas.textRenderer.drawWrapped(g, new StringBuffer().append(GameCanvas.getText(51)).append(" ").append(rankPlace + 1).toString(),
    GameCanvas.centerX, 30, 1, GameCanvas.screenWidth - 20, 0);
   GameCanvas.textRenderer.drawText(g,
    new StringBuffer().append(GameCanvas.getText(44)).append(": ").append(entryScore())
     .toString(), GameCanvas.centerX, lineY, 1);
  }
  GameCanvas.textRenderer.drawText(g, GameCanvas.getText(52), GameCanvas.centerX, 90, 1);
  GameCanvas.textRenderer.drawText(g, displayName, GameCanvas.centerX, 110, 1);
  if (nameText.length() > 0) {
   GameCanvas.drawSoftKeys(g, true, true);
  }
 }

 /**
  * Frees font 2 and the image, builds a Scene with no level number, snaps the view centre to its
  * left marker, then pans slowly at speed 1 to the right marker.
  */
 private void startEnding() {
  state = 6;
  FontSelector.unload(2);
  GameCanvas.baseImage = null;
  System.gc();
  board = new Scene();
  FontSelector.select(0);
  // The view snaps to the left marker and then pans slowly (speed 1) to the right marker.
  // updateEnding accepts the left soft key only when that pan has stopped.
  startMove(board.getLeftMarker(), 10);
  while (moving) stepMove();
  if (!moving) {
   startMove(board.getRightMarker(), 1);
  }
 }

 private void paintEnd(javax.microedition.lcdui.Graphics g) {
  board.paint(g);
  GameCanvas.textRenderer.drawText(g, GameCanvas.getText(42), GameCanvas.centerX, 5, 1);
  GameCanvas.textRenderer.drawWrapped(g, GameCanvas.getText(53), GameCanvas.centerX, 40, 1,
   GameCanvas.screenWidth - 20, 0);
  GameCanvas.textRenderer.drawWrapped(g, GameCanvas.getText(54), GameCanvas.centerX, 100, 1,
   GameCanvas.screenWidth - 20, 0);
  if (!moving) {
   GameCanvas.drawSoftKeys(g, true, false);
  }
 }
}
