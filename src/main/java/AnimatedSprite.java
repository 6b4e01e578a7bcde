/*
 * Drives short-lived on-screen effects: animated sprites, floating score and label text, blinking
 * moves and particle bursts, with positions mostly held in fixed point with 8 fractional bits
 * (value << 8). Each constructor picks a type and packs that effect's state into params. tick then
 * runs the update routine for that type once per call, and draw renders it with the matching
 * routine; both do nothing while delay is positive. An update routine ends its effect by setting
 * type to 0, after which tick hands the sprite to GameCanvas.markInactive. Drawing resolves the
 * position through the parent chain and switches the shared BitmapFont palette, restoring it
 * afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{
  /**
   * Positions are fixed point with 8 fractional bits, so 10 pixels is 2560; type 7 is the
   * exception and holds plain pixels.
   */
  public int xFixed;
  public int yFixed;
  public BitmapFont animData;
  /**
   * drawFrame adds the offsets of every ancestor to this sprite's position, so the chain must not
   * loop.
   */
  public AnimatedSprite parent;
  /**
   * Plays left for a type 1 animation; it is ignored while the 0x10000 loop flag is set.
   */
  public int repeatCount = 1;
  public int frameIndex;
  /**
   * Ticks spent on the current frame. A negative value turns drawFrame and computeQuad away from
   * the animated-frame path and makes advanceFrame do nothing.
   */
  public int frameTick;
  /**
   * Ticks to wait before tick or draw does anything.
   */
  public int delay;
  public int tag;
  public int animIndex;
  /**
   * Reused by computeQuad, so each call overwrites the previous result.
   */
  public int[] outBuffer;
  /**
   * Bit 0x10000 marks an endlessly looping animation; it is masked off before flags reach
   * BitmapFont.
   */
  public int flags;
  /**
   * Selects the update and draw routines; 0 means finished.
   */
  public int type;
  public boolean flagged;
  public int[] params;
  public int subType = 0;

  public AnimatedSprite()
  {
  }

  /**
   * Base constructor: converts pixel coordinates to fixed point, e.g. x = 40 becomes 10240.
   */
  public AnimatedSprite(BitmapFont sprite, int x, int y, AnimatedSprite parent)
  {
    this.xFixed = x << 8;
    this.yFixed = y << 8;
    this.animData = sprite;
    this.outBuffer = new int[4];
    this.parent = parent;
  }

  public AnimatedSprite(int type, int[] values, BitmapFont sprite, int x, int y, AnimatedSprite parentSprite)
  {
    this(type, values, 1, sprite, x, y);
    this.parent = parentSprite;
  }

  /**
   * A repeat count of -1 sets the endless loop flag (65536 is 0x10000) before the count is stored;
   * setAnim then restarts from frame 0.
   */
  private void setPlayState(int anim, int repeats)
  {
    if (repeats == -1) {
      this.flags = 65536;
    }
    this.repeatCount = repeats;

    setAnim(anim);
  }

  /**
   * Builds a typed effect from values. How many entries are read depends on type, and values must
   * hold at least that many.
   */
  public AnimatedSprite(int type, int[] values, int repeats, BitmapFont sprite, int x, int y)
  {
    this(sprite, x, y, null);
    this.type = type;

    switch (this.type) {
    case 1:
      // For type 1, values[0] is the animation; an optional values[1] becomes the palette that
      // paint uses.
      setPlayState(values[0], repeats);

      if (values.length == 2) {
        this.params = new int[1];
        this.params[0] = values[1];
      }
      break;
    case 2:
      // For type 2: [0] is a value or string id, [1] a palette, [2] a tick counter, and [3] is
      // zero for "+number" text and nonzero for a library string.
      this.params = new int[4];
      this.params[0] = values[0];
      this.params[1] = values[1];
      this.params[2] = 0;
      this.params[3] = values[2];

      if (this.params[3] == 0)
        sprite.measure(new StringBuffer().append("+").append(this.params[0]).toString());
      else {
        sprite.measure(GameCanvas.getLibraryString(this.params[0]));
      }
      // keep the text inside the 176 pixel wide screen
      if (BitmapFont.stringWidth / 2 + (this.xFixed >> 8) >= 176) {
        // BitmapFont.stringWidth is read right after measure. The shift binds looser than the
        // minus, so this is (176 - w/2) << 8; e.g. w = 40 at x = 170 gives x = 156.
        this.xFixed = (176 - BitmapFont.stringWidth / 2 << 8);
      }
      // The left clamp runs second, so text wider than the screen ends up centred at half its
      // width.
      if ((this.xFixed >> 8) - BitmapFont.stringWidth / 2 <= 0) {
        this.xFixed = (BitmapFont.stringWidth / 2 << 8);
      }
      break;
    case 3:
      // Type 3 is like type 2, plus [3] the last tick and [4] the pixels to rise per tick.
      this.params = new int[5];
      this.params[0] = values[0];
      this.params[1] = values[1];
      this.params[2] = 0;
      this.params[3] = values[2];
      this.params[4] = values[3];

      sprite.measure(new StringBuffer().append("+").append(this.params[0]).toString());

      if (BitmapFont.stringWidth / 2 + (this.xFixed >> 8) >= 176) {
        this.xFixed = (176 - BitmapFont.stringWidth / 2 << 8);
      }
      if ((this.xFixed >> 8) - BitmapFont.stringWidth / 2 <= 0)
        this.xFixed = (BitmapFont.stringWidth / 2 << 8);
      break;
    case 5:
      // For type 5: [0] and [1] are the target in fixed point, [2] the base frame, [3] and [4] the
      // blink counts before and after the move, [5] and [6] the per-step delta, and [7] the steps
      // left.
      this.xFixed = (x << 8);
      this.yFixed = (y << 8);
      this.params = new int[8];
      this.params[0] = (values[0] << 8);
      this.params[1] = (values[1] << 8);
      this.params[2] = values[2];
      this.params[3] = values[3];
      this.params[4] = values[4];

      // Integer division spreads the move over 6 steps; e.g. 0 to 60 pixels gives 2560 (10 pixels)
      // per step. updateTimed snaps to the target at the end to cancel any remainder.
      this.params[5] = ((this.params[0] - this.xFixed) / 6);
      this.params[6] = ((this.params[1] - this.yFixed) / 6);
      this.params[7] = 6;

      break;
    case 4:
      // For type 4: [3] holds the flight ticks, which must be nonzero because it divides below,
      // and [4] and [5] the per-tick velocity towards values[3], values[4].
      this.params = new int[6];
      this.params[0] = values[0];
      this.params[1] = values[1];
      this.params[2] = 0;
      this.params[3] = values[2];

      int i = values[3] << 8;
      int j = values[4] << 8;

      sprite.measure(new StringBuffer().append("+").append(this.params[0]).toString());

      if (BitmapFont.stringWidth / 2 + (this.xFixed >> 8) >= 176)
        this.xFixed = (176 - BitmapFont.stringWidth / 2 << 8);
      if ((this.xFixed >> 8) - BitmapFont.stringWidth / 2 <= 0) {
        this.xFixed = (BitmapFont.stringWidth / 2 << 8);
      }

      // Velocity uses the unclamped start x; e.g. from 10 to 50 pixels over 8 ticks gives 1280 (5
      // pixels) per tick.
      this.params[4] = ((i - (x << 8)) / this.params[3]);
      this.params[5] = ((j - (y << 8)) / this.params[3]);

      break;
    case 7:
      // For type 7: [0] is the multiplier shown and [1] the ticks left. Coordinates stay in plain
      // pixels because drawMultiplier passes them straight to drawString.
      this.params = new int[2]; this.params[0] = values[0];
      this.params[1] = values[1];
      this.xFixed = x;
      this.yFixed = y;
      break;
    case 8:
      // For type 8: [0] is the value, [1] a palette, [2] a label string id, [4] the ticks left,
      // and [6] is nonzero to draw as scrolling text; [3] stays 0.
      this.params = new int[7];
      this.params[0] = values[0];
      this.params[1] = values[1];
      this.params[2] = values[2];
      this.params[4] = values[3];
      this.params[5] = values[4];
      this.params[6] = values[5];

      sprite.measure(new StringBuffer().append("+").append(this.params[0]).toString());

      if (BitmapFont.stringWidth / 2 + (this.xFixed >> 8) >= 176)
        this.xFixed = (176 - BitmapFont.stringWidth / 2 << 8);
      if ((this.xFixed >> 8) - BitmapFont.stringWidth / 2 <= 0) {
        this.xFixed = (BitmapFont.stringWidth / 2 << 8);
      }
      if (this.params[6] != 0)
        GameCanvas.resetTextScroll();
      break;
    }
  }

  /**
   * The finished state must already hold at the start of a call before the effect ends, so the
   * last frame stays on screen one extra tick. With repeatCount 1, the final tick of the last
   * frame drops it to 0 and the next call sets type 0. Looping sprites never end here.
   */
  public final void stepAnimation()
  {
    if ((isAnimFinished()) && ((this.flags & 0x10000) == 0) && (this.repeatCount <= 0)) {
      this.type = 0;
      return;
    }

    advanceFrame();

    // A count above 1 is decremented, and the next advanceFrame wraps back to frame 0 to replay.
    if ((isAnimFinished()) && ((this.flags & 0x10000) == 0) && (this.repeatCount > 0))
      this.repeatCount -= 1;
  }

  public final void tick()
  {
    if (this.delay > 0)
    {
      this.delay -= 1;
      return;
    }
    switch (this.type) {
    case 1:
      stepAnimation();
      break;
    case 8:
      countdown();
      break;
    case 7:
      waitTicks();
      break;
    case 5:
      updateTimed();
      break;
    case 3:
      moveVertical();
      break;
    case 2:
      floatUp();
      break;
    case 4:
      addScore();
      break;
    case 6:
      updateParticles();
    }

    // Checked after the update, so an effect is handed over on the same tick it finishes.
    if (this.type == 0)
      GameCanvas.markInactive(this);
  }

  private void floatUp()
  {
    this.params[2] += 1;

    // 1536 is 6 pixels, so the text rises 36 pixels over the 6 ticks it lives (counter 1 to 6).
    this.yFixed -= 1536;

    if (this.params[2] > 5)
      this.type = 0;
  }

  private void moveVertical()
  {
    this.params[2] += 1;

    this.yFixed -= (this.params[4] << 8);

    // Runs for params[3] + 1 ticks, since the counter must exceed the limit.
    if (this.params[2] > this.params[3])
      this.type = 0;
  }

  private void addScore()
  {
    this.params[2] += 1;

    this.xFixed += this.params[4];
    this.yFixed += this.params[5];

    // The score is added once, when the counter passes params[3]. In costMode, achievementProgress
    // is replaced by the value instead of accumulated.
    if (this.params[2] > this.params[3]) {
      GameCanvas.currentScore += this.params[0];

      if (GameCanvas.costMode)
        GameCanvas.achievementProgress = this.params[0];
      else {
        GameCanvas.achievementProgress += this.params[0];
      }
      this.type = 0;
    }
  }

  private void countdown()
  {
    this.params[4] -= 1;
    // Ends only when the count reaches exactly zero.
    if (this.params[4] == 0)
      this.type = 0;
  }

  private void updateTimed()
  {
    // Three phases run in order: count down params[3] (reaching zero hands the sprite to
    // markInactive), move for params[7] steps, then count down params[4] before ending.
    if (this.params[3] > 0) {
      this.params[3] -= 1;

      if (this.params[3] == 0) {
        GameCanvas.markInactive(this);
        return;
      }

    }
    else if (this.params[7] > 0)
    {
      this.xFixed += this.params[5];
      this.yFixed += this.params[6];

      this.params[7] -= 1;

      if (this.params[7] == 0) {
        // Snapping on the last step removes the error left by dividing the distance by 6.
        this.xFixed = this.params[0];
        this.yFixed = this.params[1];
      }

    }
    else if (this.params[4] > 0) {
      this.params[4] -= 1;
    }
    else
    {
      this.type = 0;
    }
  }

  private void waitTicks()
  {
    // Lives params[1] + 1 ticks after any delay.
    if (this.params[1] > 0)
      this.params[1] -= 1;
    else
      this.type = 0;
  }

  /**
   * Each particle occupies five ints from index 3 + 5k: x, y, vx, vy and frame. A zero velocity
   * marks it dead, and it is skipped.
   */
  private void updateParticles()
  {
    int mode = this.params[0];
    int count = this.params[1];

    for (int k = 0; k < count; k++) {
      int base = 3 + k * 5;

      int vx = this.params[(base + 2)];
      int vy = this.params[(base + 3)];

      if ((vx != 0) || (vy != 0)) {
        int px = this.params[(base + 0)];
        int py = this.params[(base + 1)];
        int newX;
        int newY;
        // Mode 1 adds an extra 128 to the y move, half of the 256 added to vy each tick.
        if ((mode == 0) || (mode == 2)) {
          newX = px + vx;
          newY = py + vy;
        }
        else {
          newX = px + vx;
          newY = py + (vy + 128);
        }

        this.params[(base + 0)] = newX;
        this.params[(base + 1)] = newY;

        if (mode == 0) {
          // Mode 0 damps both speeds by 7/8 per tick, e.g. 1024 becomes 896, then 784.
          vx = 7 * vx >> 3;
          vy = 7 * vy >> 3;
        }
        else if (mode == 1) {
          vy += 256;
        }

        // a particle stops once it leaves the screen or becomes too slow; params[2] counts the live ones
        if ((mode != 2) && ((newX < 0) || (newX > 45056) || (newY < 0) || (newY > 52224)
            || ((vx > -256) && (vx < 256) && (vy > -256) && (vy < 256)))) {
          // The bounds 45056 and 52224 are 176 and 204 pixels in fixed point, and speeds under 256
          // mean less than one pixel per tick. Mode 2 skips these checks and ends by lifetime
          // instead.
          vx = 0;
          vy = 0;
          this.params[2] -= 1;
        }

        this.params[(base + 2)] = vx;
        this.params[(base + 3)] = vy;
      }
    }

    // In mode 2, params[2] is a lifetime counted down once per tick, not a live count.
    if (mode == 2) {
      this.params[2] -= 1;
    }

    if (this.params[2] == 0)
      this.type = 0;
  }

  public final void draw(Graphics graphics)
  {
    if (this.delay > 0) {
      return;
    }
    switch (this.type) {
    case 1:
      paint(graphics);
      break;
    case 8:
      drawLabel(graphics);
      break;
    case 7:
      drawMultiplier(graphics);
      break;
    case 5:
      drawBlink(graphics);
      break;
    case 3:
      drawNumber(graphics);
      break;
    case 2:
      drawText(graphics);
      break;
    case 4:
      drawScoreText(graphics);
      break;
    case 6:
      drawParticles(graphics);
    }
  }

  private void drawText(Graphics graphics)
  {
    int px = toPixelX(this.xFixed) + 0;
    int py = toPixelY(this.yFixed) + 0;

    // The palette is shared BitmapFont state, so it is saved here and restored after the draw.
    int savedPalette = this.animData.currentPalette;

    this.animData.setPalette(this.params[1]);

    if (this.params[3] == 0)
      this.animData.drawString(graphics, new StringBuffer().append("+").append(this.params[0]).toString(), px, py, 3);
    else {
      this.animData.drawString(graphics, GameCanvas.getLibraryString(this.params[0]), px, py, 3);
    }

    this.animData.setPalette(savedPalette);
  }

  private void drawNumber(Graphics graphics)
  {
    int px = toPixelX(this.xFixed) + 0;
    int py = toPixelY(this.yFixed) + 0;

    int savedPalette = this.animData.currentPalette;

    this.animData.setPalette(this.params[1]);

    // Zero and negative values get no plus sign; Integer.toString already supplies the minus.
    if (this.params[0] > 0)
      this.animData.drawString(graphics, new StringBuffer().append("+").append(Integer.toString(this.params[0])).toString(), px, py, 3);
    else {
      this.animData.drawString(graphics, Integer.toString(this.params[0]), px, py, 3);
    }

    this.animData.setPalette(savedPalette);
  }

  private void drawScoreText(Graphics graphics)
  {
    int px = toPixelX(this.xFixed) + 0;
    int py = toPixelY(this.yFixed) + 0;

    int savedPalette = this.animData.currentPalette;

    this.animData.setPalette(this.params[1]);

    this.animData.drawString(graphics, new StringBuffer().append("+").append(this.params[0]).toString(), px, py, 3);

    this.animData.setPalette(savedPalette);
  }

  private void drawMultiplier(Graphics graphics)
  {
    // params[1] % 2 alternates the palette as the wait counter falls, so the multiplier flashes.
    this.animData.setPalette(this.params[1] % 2);
    this.animData.drawString(graphics, new StringBuffer().append("x").append(this.params[0]).toString(), this.xFixed, this.yFixed, 3);
  }

  private void drawLabel(Graphics graphics)
  {
    int px = toPixelX(this.xFixed) + 0;
    int py = toPixelY(this.yFixed) + 0;

    int savedPalette = this.animData.currentPalette;

    this.animData.setPalette(this.params[1]);

    String str = new StringBuffer().append(GameCanvas.getLibraryString(this.params[2])).append(" ").append(this.params[0]).toString();

    // Scrolling text omits the trailing "$" that the plain draw appends.
    if (this.params[6] != 0) {
      GameCanvas.drawScrollText(graphics, this.animData, str, px, py, 2, true);
    }
    else {
      this.animData.drawString(graphics, new StringBuffer().append(GameCanvas.getLibraryString(this.params[2])).append(" ").append(this.params[0]).append("$").toString(), px, py, 3);
    }

    this.animData.setPalette(savedPalette);
  }

  private void drawBlink(Graphics graphics)
  {
    int frame = this.params[2];
    // Frame + 5 is drawn on even counts of whichever blink counter is running, so the sprite
    // alternates each tick; there is no blinking during the move.
    if (this.params[3] > 0)
    {
      if (this.params[3] % 2 == 0)
        frame += 5;
    }
    else if ((this.params[7] == 0) &&
      (this.params[4] % 2 == 0)) {
      frame += 5;
    }

    this.animData.drawFrame(graphics, frame, this.xFixed >> 8, this.yFixed >> 8, 0, 0, 0);
  }

  private void drawParticles(Graphics graphics)
  {
    int mode = this.params[0];

    int count = this.params[1];

    int lastFrame = this.animData.getFrameCount(this.animIndex) - 1;

    for (int m = 0; m < count; m++) {
      int base = 3 + m * 5;

      int vx = this.params[(base + 2)];
      int vy = this.params[(base + 3)];

      if ((vx != 0) || (vy != 0)) {
        // Each live particle's position and frame are copied into this sprite's own fields so
        // drawFrame can render it; afterwards those fields hold the last particle.
        this.xFixed = this.params[(base + 0)];
        this.yFixed = this.params[(base + 1)];

        int savedPalette = this.animData.currentPalette;

        // Frames advance here, once per draw call. Mode 0 plays once and holds the last frame
        // while the stored counter keeps rising; other modes loop back to 0.
        if (mode == 0) {
          this.frameIndex = (this.params[(base + 4)]++);
          if (this.frameIndex > lastFrame)
            this.frameIndex = lastFrame;
        }
        else {
          this.frameIndex = this.params[(base + 4)];
          this.frameIndex += 1;
          if (this.frameIndex > lastFrame) {
            this.frameIndex = 0;
          }
          this.params[(base + 4)] = this.frameIndex;
        }

        this.animData.setPalette(this.subType);

        drawFrame(graphics);
        this.animData.setPalette(savedPalette);
      }
    }
  }

  private void drawFrame(Graphics graphics)
  {
    if (this.animData == null) {
      return;
    }
    int px = this.xFixed;
    int py = this.yFixed;
    // Parent positions are added while still in fixed point, then converted once.
    AnimatedSprite ancestor = this.parent;
    while (ancestor != null) {
      px += ancestor.xFixed;
      py += ancestor.yFixed;
      ancestor = ancestor.parent;
    }
    px = toPixelX(px) + 0;
    py = toPixelY(py) + 0;

    // frameTick chooses the drawing path. setAnim resets it to 0, so sprites set up through
    // setAnim take the animated-frame path.
    if (this.frameTick >= 0)
      this.animData.drawAnimationFrame(graphics, this.animIndex, this.frameIndex, px, py, this.flags & 0xFFFEFFFF, 0, 0);
    else if (this.animIndex >= 0)
      this.animData.drawFrame(graphics, this.animIndex, px, py, this.flags & 0xFFFEFFFF);
    else if (this.frameIndex >= 0)
      this.animData.drawFrame(graphics, this.frameIndex, px, py, this.flags & 0xFFFEFFFF, 0, 0);
  }

  public final void paint(Graphics graphics)
  {
    int savedPalette = -1;

    if (this.params != null)
    {
      savedPalette = this.animData.currentPalette;

      this.animData.setPalette(this.params[0]);
    }

    drawFrame(graphics);

    if (this.params != null)
      this.animData.setPalette(savedPalette);
  }

  public final void advanceFrame()
  {
    if (this.animData == null) {
      return;
    }
    if (this.frameTick < 0) {
      return;
    }
    // A duration of 0 holds the current frame indefinitely.
    int duration = this.animData.getFrameDuration(this.animIndex, this.frameIndex);

    if (duration == 0) {
      return;
    }
    this.frameTick += 1;

    // With duration 3, the frame stays for ticks 1 and 2 and advances when frameTick reaches 3, so
    // each frame lasts duration calls.
    if (duration > this.frameTick) {
      return;
    }
    this.frameTick = 0;
    this.frameIndex += 1;
    if (this.frameIndex >= this.animData.getFrameCount(this.animIndex))
      this.frameIndex = 0;
  }

  public final void setAnim(int anim)
  {
    // An out-of-range index only prints a message and keeps the previous animation and frame.
    if ((anim >= 0) && (anim < this.animData.anims.length)) {
      this.animIndex = anim;
      this.frameIndex = 0;
      this.frameTick = 0;
      return;
    }
    System.out.println("ERROR: Anim out of range !");
  }

  public final boolean isAnimFinished()
  {
    // Finished means being on the last frame and on its final tick (frameTick = duration - 1), or
    // on the last frame at all when its duration is 0.
    if (this.frameIndex != this.animData.getFrameCount(this.animIndex) - 1)
      return false;
    int duration = this.animData.getFrameDuration(this.animIndex, this.frameIndex);
    if ((duration != 0) && (this.frameTick != duration - 1)) {
      return false;
    }
    return true;
  }

  public final int[] computeQuad()
  {
    // Allocated lazily because the no-argument constructor leaves it null.
    if (this.outBuffer == null) {
      this.outBuffer = new int[4];
    }
    if (this.animData == null)
    {
      return this.outBuffer;
    }
    if (this.frameTick >= 0)
      this.animData.getAnimFrameRect(this.outBuffer, this.animIndex, this.frameIndex, this.xFixed >> 8, this.yFixed >> 8, this.flags & 0xFFFEFFFF, 0, 0);
    else if (this.animIndex >= 0)
      this.animData.getAnimRect(this.outBuffer, this.animIndex, this.xFixed, this.yFixed);
    else if (this.frameIndex >= 0)
      this.animData.getFrameBounds(this.outBuffer, this.frameIndex, this.xFixed, this.yFixed, this.flags & 0xFFFEFFFF, 0, 0);
    return this.outBuffer;
  }

  /**
   * Drops the 8 fraction bits. The arithmetic shift floors, so -1 maps to -1 rather than 0.
   */
  public static int toPixelX(int value)
  {
    return (value >> 8) * 1 / 1;
  }

  private static int toPixelY(int value) {
    return (value >> 8) * 1 / 1;
  }

  /**
   * Particle burst: all particles start at (x, y) with a random velocity; a negative spread
   * selects 5120.
   */
  public AnimatedSprite(int mode, int count, BitmapFont sprite, int anim, int x, int y, int spread)
  {
    this(sprite, x, y, null);

    if (spread < 0) {
      spread = 5120;
    }
    this.type = 6;
    setAnim(anim);

    // per particle: x, y, vx, vy, frame
    this.params = new int[3 + count * 5];
    this.params[0] = mode;
    this.params[1] = count;
    this.params[2] = count;

    int lastFrame = this.animData.getFrameCount(this.animIndex) - 1;

    for (int k = 0; k < count; k++) {
      int base = 3 + k * 5;

      this.params[(base + 0)] = (x << 8);
      this.params[(base + 1)] = (y << 8);

      // vx is spread/2 minus a random draw and vy is 2560 minus one, so speeds scatter on both
      // sides of the offsets.
      int vx = spread / 2 - GameCanvas.randomBelow(spread);
      int vy = 2560 - GameCanvas.randomBelow(5120);

      this.params[(base + 2)] = vx;
      this.params[(base + 3)] = vy;

      if (mode == 0)
      {
        if (vx < 0) vx = -vx;
        if (vy < 0) vy = -vy;

        // Faster particles start further into the animation; e.g. lastFrame 4 and |vx| + |vy| =
        // 5120 give 4 * 5120 / 10240 - 1 = 1.
        int startFrame = lastFrame * (vx + vy) / 10240 - 1;
        if (startFrame < 0) startFrame = 0;

        this.params[(base + 4)] = startFrame;
      }
      else {
        this.params[(base + 4)] = GameCanvas.randomBelow(lastFrame + 1);
      }
    }
  }

  /**
   * Particle stream from one point to another in mode 2 with a 10-tick life. anim[0] is the
   * animation, and an optional anim[1] is the palette it is drawn with.
   */
  public AnimatedSprite(int count, BitmapFont sprite, int[] anim, int fromX, int fromY, int toX, int toY)
  {
    this(sprite, fromX, fromY, null);

    this.type = 6;
    setAnim(anim[0]);

    this.subType = 0;
    if (anim.length == 2) {
      this.subType = anim[1];
    }
    this.params = new int[3 + count * 5];
    this.params[0] = 2;
    this.params[1] = count;
    this.params[2] = 10;

    int lastFrame = this.animData.getFrameCount(this.animIndex) - 1;

    for (int k = 0; k < count; k++) {
      int base = 3 + k * 5;

      // The shift binds after the addition, so each start is jittered around (fromX, fromY) in
      // pixels and then converted.
      this.params[(base + 0)] = (fromX - 10 + GameCanvas.randomBelow(21) << 8);
      this.params[(base + 1)] = (fromY - 10 + GameCanvas.randomBelow(21) << 8);

      // One tenth of the distance per tick matches the 10-tick lifetime; e.g. 100 pixels gives
      // 2560 (10 pixels) per tick.
      int vx = (toX - fromX << 8) / 10;
      int vy = (toY - fromY << 8) / 10;

      this.params[(base + 2)] = vx;
      this.params[(base + 3)] = vy;
      this.params[(base + 4)] = GameCanvas.randomBelow(lastFrame + 1);
    }
  }
}
