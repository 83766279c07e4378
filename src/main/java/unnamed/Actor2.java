/*
 * Moves one sprite-backed actor along a floor: walking shifts x, and a launch runs fixed-point
 * projectile motion from a snapshot of the position until the actor comes back down to the floor
 * height taken at construction. move, update, setPosition and resetPosition all end in
 * refreshLayout, which clamps y to that floor, rebuilds the feet, waist and head segments and
 * recentres the drawing frame on the body box. State and direction together pick the sprite
 * sequence as 2 * state + direction. draw and toScreen convert y as screen height minus
 * camera-relative y, so a larger world y is higher on screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor2 {
    /**
     * Current x and y; the edge segments and the draw box are derived from it.
     */
    private int[] pos = new int[2];
    /**
     * Spawn point from the constructor: refreshLayout and update never leave y below minPos[1],
     * and resetPosition returns here.
     */
    private int[] minPos = new int[2];

    /**
     * Body box width and height, taken from the sprite's bounds rather than from the constructor's
     * size argument.
     */
    public int[] size = new int[2];
    /**
     * Segments stored as {x1, y1, x2, y2}: feet at y + height, waist at y + height / 2, both
     * refilled in place by updateEdges.
     */
    public int[] feetLine = new int[4];
    public int[] waistLine = new int[4];
    /**
     * Replaced by a new array on every updateEdges call, so a reference kept by a caller stops
     * following the actor.
     */
    public int[] headLine;

    /**
     * In move, 0 steps left and 1 steps right; it is also added into the sprite sequence index.
     */
    public int direction;
    public int state;

    /**
     * Set once y passes twice the body height during a flight; decides whether landing ends the
     * flight or only returns the actor to state 0.
     */
    private boolean reachedApex;
    /**
     * Set by launch, cleared by update on a landing after reachedApex; update returns it.
     */
    private boolean active;

    /**
     * Top-left of the frameWidth x frameHeight box that refreshLayout centres on the body box; the
     * edge getters use it when not falling.
     */
    private int drawX;
    private int drawY;
    private int frameWidth;
    private int frameHeight;

    public Sprite sprite;

    /**
     * 0 makes update subtract the horizontal offset, any other value adds it.
     */
    private int launchDir;
    /**
     * Position snapshot from launch; update measures the whole flight from here.
     */
    private int[] startPos;
    private int launchAngle;
    /**
     * Fixed-point speed components: x takes sin and y takes cos, so the launch angle is measured
     * from the vertical.
     */
    private int velocityX;
    private int velocityY;
    private static final int GRAVITY;

    static {
        // Negative, so the squared-time term pulls y back down. It is scaled by Scene.gravityScale.
        GRAVITY = FixedMath.multiply(FixedMath.parseFixed("0.5"), -Scene.gravityScale);
    }

    /**
     * Flight time in fixed point, stepped one whole unit at a time by update.
     */
    private int time;
    private long lastTick;

    /**
     * x and y set both the current position and minPos; size sets only the drawing frame. Edges
     * are built before the frame size is known, and refreshLayout then fills in the draw box.
     */
    public Actor2(int x, int y, int[] size) {
        int startX = x;
        this.minPos[0] = startX;
        this.pos[0] = startX;
        int startY = y;
        this.minPos[1] = startY;
        this.pos[1] = startY;
        this.sprite = new Sprite(2, LevelData.imagePaths[2], LevelData.animPaths[2], 0, 0, LevelData.sheetCount);
        this.sprite.reset();
        int[] bounds = this.sprite.getBounds();
        this.size[0] = bounds[2] - bounds[0];
        this.size[1] = bounds[3] - bounds[1];
        this.updateEdges();

        this.frameWidth = size[0];
        this.frameHeight = size[1];
        this.direction = 0;
        this.setState(0);
        this.refreshLayout();
    }

    private void updateEdges() {
        this.feetLine[0] = this.pos[0];
        this.feetLine[1] = this.pos[1] + this.size[1];
        this.feetLine[2] = this.pos[0] + this.size[0];
        this.feetLine[3] = this.pos[1] + this.size[1];
        this.waistLine[0] = this.pos[0];
        this.waistLine[1] = this.pos[1] + (this.size[1] >> 1);
        this.waistLine[2] = this.pos[0] + this.size[0];
        this.waistLine[3] = this.pos[1] + (this.size[1] >> 1);
        this.headLine = new int[4];
        this.headLine[0] = this.pos[0];
        this.headLine[1] = this.pos[1];
        this.headLine[2] = this.pos[0] + this.size[0];
        this.headLine[3] = this.pos[1];
    }

    public final boolean update() {
        int base;

        // Projectile motion from the launch point, in fixed-point units
        int sign = this.launchDir == 0 ? -1 : 1;
        int[] target = this.pos;
        int index = 0;
        base = this.startPos[0];
        // Horizontal offset vx * t, negated when launchDir is 0.
        int offset = sign * FixedMath.toInt(FixedMath.multiply(this.velocityX, this.time));
        target[index] = base + offset;
        target = this.pos;
        index = 1;
        base = this.startPos[1];
        offset = FixedMath.toInt(FixedMath.multiply(this.velocityY, this.time));
        int sum = base + offset;
        // y = startY + vy * t + GRAVITY * t²; with vy = 15 and GRAVITY = -1.5, at t = 10 the two
        // terms cancel (150 - 150) and y is back at the launch height.
        offset = FixedMath.toInt(FixedMath.multiply(GRAVITY, FixedMath.multiply(this.time, this.time)));
        target[index] = sum += offset;
        // Time steps at most one unit per call and only after more than 30 ms; the position above
        // still uses the time from before this step.
        if (GameCanvas.now - this.lastTick > 30L) {
            this.lastTick = GameCanvas.now;
            this.time = FixedMath.add(this.time, FixedMath.fromInt(1));
        }
        // Once y is below the launch height, the jump sequence 4 + direction gives way to 8 +
        // direction.
        if (this.startPos[1] > this.pos[1] && this.sprite.sequence == 4 + this.direction) {
            int nextSequence = 8 + this.direction;
            this.sprite.setSequence(nextSequence);
        } else {
            // Sequence 8 + direction stops advancing from frame 2 on, holding that frame.
            boolean holdFrame = this.sprite.sequence == 8 + this.direction && this.sprite.frame >= 2;
            if (!holdFrame) {
                this.sprite.advance();
            }
        }
        // Compares y with twice the body height as an absolute value, not relative to startPos.
        if (!this.reachedApex && this.pos[1] > this.size[1] << 1) {
            this.reachedApex = true;
        }
        // Landing clamps y to the floor; after reachedApex the flight ends and update returns
        // false, otherwise the actor goes back to state 0 and active stays true.
        if (this.pos[1] < this.minPos[1]) {
            this.pos[1] = this.minPos[1];
            if (this.reachedApex) {
                this.active = false;
            } else {
                this.setState(0);
            }
        }
        this.refreshLayout();
        return this.active;
    }

    /**
     * Direction is stored before setState runs, so a new state's sequence uses it. Directions
     * other than 0 and 1 change no x. State 5 is kept; any other state becomes 1.
     */
    public final void move(int dir, int distance) {
        int value;
        if (this.direction != dir) {
            this.direction = dir;
            value = 2 * this.state + this.direction;
            this.sprite.setSequence(value);
        }
        if (this.direction == 0) {
            int[] coords = this.pos;
            value = 0;
            coords[value] = coords[value] - distance;
        } else if (this.direction == 1) {
            int[] coords = this.pos;
            value = 0;
            coords[value] = coords[value] + distance;
        }
        if (this.state != 5) {
            this.setState(1);
        }
        this.refreshLayout();
    }

    public final void reset() {
        this.setState(0);
    }

    public final boolean isIdle() {
        return this.state == 0;
    }

    private boolean isFalling() {
        return this.state == 3;
    }

    public final boolean isJumping() {
        return this.state == 2;
    }

    public final boolean isHurt() {
        return this.state == 4;
    }

    /**
     * position[1] is taken as the feet line's y: pos y is stored size[1] lower, so feetLine[1]
     * equals position[1] afterwards unless the floor clamp lifts it.
     */
    public final void setPosition(int[] position, int newDirection) {
        int sequence;
        if (newDirection != this.direction) {
            this.direction = newDirection;
            sequence = 2 * this.state + this.direction;
            this.sprite.setSequence(sequence);
        }
        this.pos[0] = position[0];
        int yIndex = 1;
        this.pos[yIndex] = position[yIndex] - this.size[yIndex];
        this.refreshLayout();
    }

    /**
     * drawX = x - frameWidth / 2 + width / 2; with x 100, frameWidth 40 and width 20 that gives
     * 90, so both boxes share a centre.
     */
    private void refreshLayout() {
        int y = this.pos[1];
        int yIndex = 1;
        int minY = this.minPos[yIndex];
        if (y < minY) {
            this.pos[yIndex] = this.minPos[yIndex];
        }
        this.updateEdges();
        this.drawX = this.pos[0] - (this.frameWidth >> 1) + (this.size[0] >> 1);
        this.drawY = this.pos[1] - (this.frameHeight >> 1) + (this.size[yIndex] >> 1);
    }

    /**
     * A falling actor reports its body box; in other states this returns drawX from the draw box.
     */
    public final int getRight() {
        int result;
        boolean falling = this.isFalling();
        if (falling) {
            result = this.pos[0] + this.size[0];
            return result;
        }
        result = this.drawX;
        return result;
    }

    public final int getLeft() {
        int result;
        boolean falling = this.isFalling();
        if (falling) {
            result = this.pos[0];
            return result;
        }
        result = this.drawX + this.frameWidth;
        return result;
    }

    /**
     * Same body-or-frame choice as getRight, applied to y.
     */
    public final int getBottom() {
        int result;
        boolean falling = this.isFalling();
        if (falling) {
            result = this.pos[1] + this.size[1];
            return result;
        }
        result = this.drawY + this.frameHeight;
        return result;
    }

    public final int getTop() {
        int result;
        boolean falling = this.isFalling();
        if (falling) {
            result = this.pos[1];
            return result;
        }
        result = this.drawY;
        return result;
    }

    /**
     * Returns a new array, so writing to it does not move the actor.
     */
    public final int[] getPosition() {
        int[] result = new int[2];
        result[0] = this.pos[0];
        int yIndex = 1;
        result[yIndex] = this.pos[yIndex];
        return result;
    }

    /**
     * Edges and the draw box are not recomputed here; they catch up on the next call that runs
     * refreshLayout.
     */
    public final void setY(int y) {
        this.pos[1] = y;
    }

    /**
     * Screen height 320, y 50 and cameraY 10 give a sprite offset of 320 - 40 = 280.
     */
    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        int screenX = this.pos[0] - cameraX;
        int yIndex = 1;
        int screenY = this.pos[yIndex] - cameraY;
        int canvasHeight = GameCanvas.screenHeight;
        this.sprite.offsetX = screenX;
        this.sprite.offsetY = canvasHeight - screenY;
        this.sprite.paint(graphics);
    }

    /**
     * active is set even while already jumping, but a flight in progress keeps its start point,
     * speed and time. angle is in degrees and converted to radians by MathUtil.
     */
    public final void launch(int power, int angle, int direction) {
        this.active = true;
        if (this.state != 2) {
            this.direction = direction;
            this.launchDir = direction;
            int speed = FixedMath.fromInt(power);
            this.launchAngle = MathUtil.toRadians(angle);
            this.startPos = new int[2];
            this.startPos[0] = this.pos[0];
            int yIndex = 1;
            this.startPos[yIndex] = this.pos[yIndex];
            this.velocityX = FixedMath.multiply(speed, FixedMath.sin(this.launchAngle));
            this.velocityY = FixedMath.multiply(speed, FixedMath.cos(this.launchAngle));
            this.time = FixedMath.fromInt(0);
            this.lastTick = GameCanvas.now;
            this.reachedApex = false;
            this.setState(2);
        }
    }

    /**
     * At 80 degrees from the vertical most of the speed goes into vx.
     */
    public final void jumpLow() {
        this.launch(15, 80, this.direction);
    }

    /**
     * Angle 0 puts the whole speed into vy (cos 0 = 1) and none into vx.
     */
    public final void jumpHigh() {
        this.launch(15, 0, this.direction);
    }

    public final void fall() {
        this.setState(3);
    }

    /**
     * Setting the same state does nothing, so its sequence isn't restarted; callers that change
     * direction set the sequence themselves.
     */
    public final void setState(int newState) {
        if (this.state == newState) {
            return;
        }
        this.state = newState;
        this.sprite.setSequence(2 * this.state + this.direction);
    }

    public final void resetPosition() {
        this.pos[0] = this.minPos[0];
        int yIndex = 1;
        this.pos[yIndex] = this.minPos[yIndex];
        this.refreshLayout();
    }

    /**
     * Same y flip as draw, returned in a new array.
     */
    public final int[] toScreen(int cameraX, int cameraY) {
        int canvasHeight = GameCanvas.screenHeight;
        int[] result;
        result = new int[2];
        result[0] = this.pos[0] - cameraX;
        int yIndex = 1;
        result[yIndex] = canvasHeight - (this.pos[yIndex] - cameraY);
        return result;
    }

    /**
     * Every array and the sprite are dropped, so any later call on this actor fails on null.
     */
    public final void dispose() {
        this.headLine = null;
        this.feetLine = null;
        this.waistLine = null;
        this.minPos = null;
        this.startPos = null;
        this.pos = null;
        this.size = null;
        this.sprite.release();
        this.sprite = null;
    }
}
