/*
 * Simulates and draws a rope that swings like a pendulum from a fixed anchor, in world coordinates
 * where y grows upward. advance moves phase between 0 and 80. It turns back at 80 and flips
 * direction when phase drops below 0, so the tip sweeps from one high side through the bottom to
 * the other. setTarget attaches an outside point that advance then carries along the rope's angle,
 * stepSlack pays out its slack, and release detaches it and starts a cool-down that isReady
 * checks. updateVisibility must run before advance and draw, since both do nothing while visible
 * is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Rope swinging from an anchor point; it can catch a target and release it again.

public final class Actor {

	/**
	 * Phase units added or removed per advance call; adjustSpeed recomputes it from variant and
	 * phase after each step and keeps it at 1 or more.
	 */
	public int                     speed             = 0;
	public int                     variant           = 0;
	public int                     length            = 0;
	public int                     paletteIndex      = 0;
	/**
	 * Swing position kept within 0..80 by advance; it is passed to MathUtil.toRadians and also
	 * used as the positionCache index.
	 */
	public int                     phase             = 0;
	/**
	 * True while phase is falling back from 80 toward 0.
	 */
	public boolean                 reversing         = false;
	/**
	 * With 1 the tip lies at anchor x plus the swing offset; with 0 it is mirrored to the other
	 * side of the anchor.
	 */
	public int                     direction         = 0;
	/**
	 * stretch is the distance from the anchor at which advance places the target, and slack is the
	 * length drawn hanging from the target; stepSlack moves 5 from slack to stretch per call.
	 */
	public int                     stretch           = 0;
	public int                     slack             = 0;
	public int[]                   anchor;
	public int[]                   tip;
	public int[]                   offset;
	public int[]                   target            = null;
	public boolean                 hasTarget         = false;
	public int[]                   scratch           = null;
	public boolean                 visible           = false;
	/**
	 * Tip x recorded the first time phase passes 80 on each side, indexed by direction; 9999999
	 * means that side has not been reached yet.
	 */
	public int[]                   bounds            = null;
	/**
	 * One lazily filled row per phase 0..80 holding tip x for direction 1, tip y and the converted
	 * angle; rows stay valid only while anchor and length keep the values they had when filled.
	 */
	public int[][]                 positionCache     = null;
	/**
	 * release clears ready and stamps lastTick with GameCanvas.now; isReady sets ready again once
	 * more than 500 has passed.
	 */
	public long                    lastTick          = 0;
	public boolean                 ready             = false;
	/**
	 * In each palette, index 0 is the outer colour drawn one pixel to either side and index 1 is
	 * the centre colour drawn over it.
	 */
	public static final int[]      paletteOne        = { 0x45a200, 0x5ad500 };
	public static final int[]      paletteTwo        = { 0x832e, 0x2cfd76 };
	public static final int[]      paletteThree      = { 0x689d7b, 0x87d7a3 };
	public static final int[][]    palettes          = { paletteOne, paletteTwo, paletteThree };

	public Actor(int id, int[] position, int pLength, int pVariant, int pPhase, int pDirection) {
		variant = pVariant;
		paletteIndex = MathUtil.randomBetween(0, 2);
		length = pLength;
		anchor = new int[2];
		tip = new int[2];
		offset = new int[2];
		anchor[0] = position[0];
		anchor[1] = position[1];
		// Rows start null and advance builds each one the first time its phase is used.
		positionCache = new int[81][3];
		for (int i = 0; i < positionCache.length; ++i)
			positionCache[i] = null;
		phase = pPhase;
		direction = pDirection;
		reversing = false;
		hasTarget = false;
		target = null;
		scratch = null;
		lastTick = 0;
		ready = true;
		bounds = new int[2];
		bounds[0] = 9999999;
		bounds[1] = 9999999;
		// This call returns at once because visible is still false; the first real step comes
		// after updateVisibility.
		advance();
	}

	/**
	 * Starts from variant and takes one off per phase threshold passed, so variants 4, 5 and 7
	 * slow near the top of the swing; e.g. variant 7 at phase 72 passes 25, 40, 60 and 70, giving
	 * 3.
	 */
	private void adjustSpeed() {
		speed = variant;
		switch (variant) {
		case 4:
			if (phase > 60) speed -= 1;
			break;
		case 5:
			if (phase > 40) speed -= 1;
			if (phase > 70) speed -= 1;
			break;
		case 7:
			if (phase > 25) speed -= 1;
			if (phase > 40) speed -= 1;
			if (phase > 60) speed -= 1;
			if (phase > 70) speed -= 1;
			if (phase > 75) speed -= 1;
			break;
		}
		if (speed <= 0) speed = 1;
	}

	/**
	 * Returns false on the call that drains slack, which still adds a full 5 to stretch; e.g.
	 * slack 7 gives 2 and true, then 0 and false.
	 */
	public final boolean stepSlack() {
		boolean result = true;
		stretch += 5;
		slack -= 5;
		if (slack < 0) {
			slack = 0;
			result = false;
		}
		return result;
	}

	public final void advance() {
		if (!visible) return;
		// On a cache miss, offset is length times the sine (x) and cosine (y) of the converted
		// angle; y is subtracted from the anchor because world y grows upward.
		if (positionCache[phase] == null) {
			positionCache[phase] = new int[3];
			positionCache[phase][2] = MathUtil.toRadians(phase);
			offset[0] = FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(length),
					FixedMath.sin(positionCache[phase][2])));
			offset[1] = FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(length),
					FixedMath.cos(positionCache[phase][2])));
			positionCache[phase][0] = anchor[0] + offset[0];
			positionCache[phase][1] = anchor[1] - offset[1];
		}
		// For direction 0 the cached x is reflected about the anchor, so one cache row serves both
		// sides.
		tip[0] = (direction == 1 ? positionCache[phase][0] : anchor[0]
				- (positionCache[phase][0] - anchor[0]));
		tip[1] = positionCache[phase][1];
		// Places the target along the same angle at distance stretch, writing into the array given
		// to setTarget so its owner sees the new position; setTarget allocates scratch first.
		if (hasTarget) {
			scratch[0] = FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(stretch),
					FixedMath.sin(positionCache[phase][2])));
			scratch[1] = FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(stretch),
					FixedMath.cos(positionCache[phase][2])));
			if (direction == 0) scratch[0] *= -1;
			target[0] = anchor[0] + scratch[0];
			target[1] = anchor[1] - scratch[1];
		}
		if (reversing) phase -= speed;
		else phase += speed;
		// Overshoot is clamped: at the top the swing reverses, and at the bottom it continues onto
		// the other side with direction flipped.
		if (phase > 80) {
			phase = 80;
			reversing = true;
			if (bounds[direction] == 9999999) bounds[direction] = tip[0];
		} else if (phase < 0) {
			phase = 0;
			reversing = false;
			direction = (direction == 0 ? 1 : 0);
		}
		adjustSpeed();
	}

	/**
	 * Screen x is world x minus cameraPos[0], and screen y is viewSize[1] minus world y plus
	 * cameraPos[1], which flips y. Each segment is drawn three times: the outer colour at x-1 and
	 * x+1, then the centre colour on top.
	 */
	public final void draw(Graphics graphics, int[] cameraPos, int[] viewSize) {
		if (!visible) return;
		// With a target the rope is one straight segment to it; otherwise it has three segments
		// through points a third of the way in from each end.
		if (hasTarget) {
			int[] end = new int[2];
			end[0] = target[0];
			end[1] = target[1];
			graphics.setColor(palettes[paletteIndex][0]);
			graphics.drawLine(anchor[0] - cameraPos[0] - 1, viewSize[1] - anchor[1] + cameraPos[1], end[0]
					- cameraPos[0] - 1, viewSize[1] - end[1] + cameraPos[1]);
			graphics.drawLine(anchor[0] - cameraPos[0] + 1, viewSize[1] - anchor[1] + cameraPos[1], end[0]
					- cameraPos[0] + 1, viewSize[1] - end[1] + cameraPos[1]);
			graphics.setColor(palettes[paletteIndex][1]);
			graphics.drawLine(anchor[0] - cameraPos[0], viewSize[1] - anchor[1] + cameraPos[1], end[0]
					- cameraPos[0], viewSize[1] - end[1] + cameraPos[1]);
		} else {
			int[] point1 = new int[2];
			int[] point2 = new int[2];
			int[] point3 = new int[2];
			// Sag is 0 for phase 0..19 and grows to 4 at phase 80; it lowers both inner points.
			int sag = phase / 20;
			point1[0] = anchor[0] - (anchor[0] - tip[0]) / 3;
			point1[1] = anchor[1] - (anchor[1] - tip[1]) / 3 - sag;
			graphics.setColor(palettes[paletteIndex][0]);
			graphics.drawLine(anchor[0] - cameraPos[0] - 1, viewSize[1] - anchor[1] + cameraPos[1], point1[0]
					- cameraPos[0] - 1, viewSize[1] - point1[1] + cameraPos[1]);
			graphics.drawLine(anchor[0] - cameraPos[0] + 1, viewSize[1] - anchor[1] + cameraPos[1], point1[0]
					- cameraPos[0] + 1, viewSize[1] - point1[1] + cameraPos[1]);
			graphics.setColor(palettes[paletteIndex][1]);
			graphics.drawLine(anchor[0] - cameraPos[0], viewSize[1] - anchor[1] + cameraPos[1], point1[0]
					- cameraPos[0], viewSize[1] - point1[1] + cameraPos[1]);
			point2[0] = tip[0] + (anchor[0] - tip[0]) / 3;
			point2[1] = tip[1] + (anchor[1] - tip[1]) / 3 - sag;
			graphics.setColor(palettes[paletteIndex][0]);
			graphics.drawLine(point1[0] - cameraPos[0] - 1, viewSize[1] - point1[1] + cameraPos[1], point2[0]
					- cameraPos[0] - 1, viewSize[1] - point2[1] + cameraPos[1]);
			graphics.drawLine(point1[0] - cameraPos[0] + 1, viewSize[1] - point1[1] + cameraPos[1], point2[0]
					- cameraPos[0] + 1, viewSize[1] - point2[1] + cameraPos[1]);
			graphics.setColor(palettes[paletteIndex][1]);
			graphics.drawLine(point1[0] - cameraPos[0], viewSize[1] - point1[1] + cameraPos[1], point2[0]
					- cameraPos[0], viewSize[1] - point2[1] + cameraPos[1]);
			point3[0] = tip[0];
			point3[1] = tip[1];
			graphics.setColor(palettes[paletteIndex][0]);
			graphics.drawLine(point2[0] - cameraPos[0] - 1, viewSize[1] - point2[1] + cameraPos[1], point3[0]
					- cameraPos[0] - 1, viewSize[1] - point3[1] + cameraPos[1]);
			graphics.drawLine(point2[0] - cameraPos[0] + 1, viewSize[1] - point2[1] + cameraPos[1], point3[0]
					- cameraPos[0] + 1, viewSize[1] - point3[1] + cameraPos[1]);
			graphics.setColor(palettes[paletteIndex][1]);
			graphics.drawLine(point2[0] - cameraPos[0], viewSize[1] - point2[1] + cameraPos[1], point3[0]
					- cameraPos[0], viewSize[1] - point3[1] + cameraPos[1]);
		}
	}

	/**
	 * Draws the hanging piece from the target: slack units downward and 3 units sideways, the side
	 * set by direction; it shortens as stepSlack drains slack.
	 */
	public final void drawTarget(Graphics graphics, int[] cameraPos, int[] viewSize) {
		if (!hasTarget) return;
		int[] start = new int[2];
		int[] end = new int[2];
		start[0] = target[0];
		start[1] = target[1];
		end[0] = target[0] + (direction == 0 ? 3 : -3);
		end[1] = target[1] - slack;
		graphics.setColor(palettes[paletteIndex][0]);
		graphics.drawLine(start[0] - cameraPos[0] - 1, viewSize[1] - start[1] + cameraPos[1], end[0] - cameraPos[0] - 1,
				viewSize[1] - end[1] + cameraPos[1]);
		graphics.drawLine(start[0] - cameraPos[0] + 1, viewSize[1] - start[1] + cameraPos[1], end[0] - cameraPos[0] + 1,
				viewSize[1] - end[1] + cameraPos[1]);
		graphics.setColor(palettes[paletteIndex][1]);
		graphics.drawLine(start[0] - cameraPos[0], viewSize[1] - start[1] + cameraPos[1], end[0] - cameraPos[0], viewSize[1]
				- end[1] + cameraPos[1]);
	}

	public final int[] getEndpoints() {
		int[] result = new int[4];
		result[0] = anchor[0];
		result[1] = anchor[1];
		result[2] = tip[0];
		result[3] = tip[1];
		return result;
	}

	/**
	 * Keeps the caller's array itself, so later advance calls move it. stretch starts as its
	 * distance from the anchor and slack as its distance from the tip.
	 */
	public final void setTarget(int[] newTarget) {
		hasTarget = true;
		target = newTarget;
		scratch = new int[2];
		stretch = MathUtil.distance(anchor, target);
		slack = MathUtil.distance(target, tip);
	}

	/**
	 * State is captured before hasTarget is cleared, so it describes the swing while the target
	 * was still attached.
	 */
	public final int[] release() {
		int[] state = captureState();
		hasTarget = false;
		lastTick = GameCanvas.now;
		ready = false;
		return state;
	}

	/**
	 * For stretch 80, phase 40 and speed 5 this gives 10 + 10 + 5 = 25, then 50, then the same
	 * side value getSide returns.
	 */
	private int[] captureState() {
		int[] result = new int[3];
		result[0] = stretch / 8 + phase / 4 + (10 - speed);
		result[1] = phase + 10;
		result[2] = (direction == 0 ? (reversing ? 1 : 0) : (reversing ? 0 : 1));
		return result;
	}

	public final boolean isReady() {
		if (!ready) {
			if (GameCanvas.now - lastTick > 500L) {
				lastTick = 0L;
				ready = true;
			}
		}
		return ready;
	}

	public final void updateVisibility(final int[] cameraPos, final int[] viewSize) {
		visible = true;
		if (anchor[1] < cameraPos[1]) {
			// anchor lies below the visible area
			visible = false;
			return;
		}
		if (anchor[1] - length > cameraPos[1] + viewSize[1]) {
			// even the lowest point of the rope lies above the visible area
			visible = false;
			return;
		}
		// Horizontal culling waits until the far points of both sides are known; before that only
		// the vertical tests apply.
		if (bounds[0] != 9999999 && bounds[1] != 9999999) {
			if (bounds[1] < cameraPos[0]) {
				visible = false;
				return;
			}
			if (bounds[0] > cameraPos[0] + viewSize[0]) {
				visible = false;
				return;
			}
		}
	}

	/**
	 * Returns 1 while the tip moves toward larger x. With direction 1 a rising phase pushes the
	 * tip right, while with direction 0 the mirrored tip moves right only as phase falls.
	 */
	public final int getSide() {
		if (direction == 0) {
			if (reversing) return 1;
			else return 0;
		} else {
			if (reversing) return 0;
			else return 1;
		}
	}

}
