/*
 * Builds the frame records of one named sprite layout and uses them to step and draw Actor
 * animations. Each record is five shorts keyed by facing*100+variant, the same key
 * Actor.refreshAnim stores in animKey; as the code reads them, index 2 is the frame count, 3 the
 * first sprite cell and 4 whether playback ping-pongs instead of looping. advanceAnimation updates
 * the actor's frameTimer, frameIndex and frameStep, and drawActor adds frameIndex to the first
 * cell to choose what to draw.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SpriteTable {
	public String typeName;
	private Hashtable frames;

	public SpriteTable(String type) {
		this.frames = new Hashtable();
		this.typeName = type;
		// An unrecognised type name registers nothing, so advanceAnimation and drawActor do
		// nothing for its actors.
		if (type.equals("1*1*1")) {
			this.registerFrame(new short[] { 0, 0, 1, 0, 0 });
			this.registerFrame(new short[] { 1, 0, 1, 0, 0 });
			this.registerFrame(new short[] { 2, 0, 1, 0, 0 });
			this.registerFrame(new short[] { 3, 0, 1, 0, 0 });
			this.registerFrame(new short[] { 0, 1, 1, 0, 0 });
			this.registerFrame(new short[] { 1, 1, 1, 0, 0 });
			this.registerFrame(new short[] { 2, 1, 1, 0, 0 });
			this.registerFrame(new short[] { 3, 1, 1, 0, 0 });
		} else if (type.equals("1*1*2")) {
			this.registerFrame(new short[] { 0, 0, 2, 0, 0 });
			this.registerFrame(new short[] { 1, 0, 2, 0, 0 });
			this.registerFrame(new short[] { 2, 0, 2, 0, 0 });
			this.registerFrame(new short[] { 3, 0, 2, 0, 0 });
			this.registerFrame(new short[] { 0, 1, 2, 0, 0 });
			this.registerFrame(new short[] { 1, 1, 2, 0, 0 });
			this.registerFrame(new short[] { 2, 1, 2, 0, 0 });
			this.registerFrame(new short[] { 3, 1, 2, 0, 0 });
		} else if (type.equals("4*1*1")) {
			this.registerFrame(new short[] { 0, 0, 1, 0, 0 });
			this.registerFrame(new short[] { 1, 0, 1, 1, 0 });
			this.registerFrame(new short[] { 2, 0, 1, 2, 0 });
			this.registerFrame(new short[] { 3, 0, 1, 3, 0 });
			this.registerFrame(new short[] { 0, 1, 1, 0, 0 });
			this.registerFrame(new short[] { 1, 1, 1, 1, 0 });
			this.registerFrame(new short[] { 2, 1, 1, 2, 0 });
			this.registerFrame(new short[] { 3, 1, 1, 3, 0 });
		} else if (type.equals("4*2*2")) {
			this.registerFrame(new short[] { 0, 0, 2, 0, 0 });
			this.registerFrame(new short[] { 1, 0, 2, 2, 0 });
			this.registerFrame(new short[] { 2, 0, 2, 4, 0 });
			this.registerFrame(new short[] { 3, 0, 2, 6, 0 });
			this.registerFrame(new short[] { 0, 1, 2, 0, 0 });
			this.registerFrame(new short[] { 1, 1, 2, 2, 0 });
			this.registerFrame(new short[] { 2, 1, 2, 4, 0 });
			this.registerFrame(new short[] { 3, 1, 2, 6, 0 });
		} else if (type.equals("4*2*3")) {
			// Facing 1 with variant 1 starts at cell 3 and ping-pongs over 3 frames, while variant
			// 0 is one still frame at cell 4.
			this.registerFrame(new short[] { 0, 0, 1, 1, 0 });
			this.registerFrame(new short[] { 1, 0, 1, 4, 0 });
			this.registerFrame(new short[] { 2, 0, 1, 7, 0 });
			this.registerFrame(new short[] { 3, 0, 1, 10, 0 });
			this.registerFrame(new short[] { 0, 1, 3, 0, 1 });
			this.registerFrame(new short[] { 1, 1, 3, 3, 1 });
			this.registerFrame(new short[] { 2, 1, 3, 6, 1 });
			this.registerFrame(new short[] { 3, 1, 3, 9, 1 });
		} else if (type.equals("1*2*3")) {
			this.registerFrame(new short[] { 0, 0, 1, 1, 0 });
			this.registerFrame(new short[] { 1, 0, 1, 1, 0 });
			this.registerFrame(new short[] { 2, 0, 1, 1, 0 });
			this.registerFrame(new short[] { 3, 0, 1, 1, 0 });
			this.registerFrame(new short[] { 0, 1, 3, 0, 0 });
			this.registerFrame(new short[] { 1, 1, 3, 0, 0 });
			this.registerFrame(new short[] { 2, 1, 3, 0, 0 });
			this.registerFrame(new short[] { 3, 1, 3, 0, 0 });
		} else if (type.equals("1*1*3")) {
			this.registerFrame(new short[] { 0, 0, 3, 0, 0 });
			this.registerFrame(new short[] { 1, 0, 3, 0, 0 });
			this.registerFrame(new short[] { 2, 0, 3, 0, 0 });
			this.registerFrame(new short[] { 3, 0, 3, 0, 0 });
			this.registerFrame(new short[] { 0, 1, 3, 0, 1 });
			this.registerFrame(new short[] { 1, 1, 3, 0, 1 });
			this.registerFrame(new short[] { 2, 1, 3, 0, 1 });
			this.registerFrame(new short[] { 3, 1, 3, 0, 1 });
		} else if (type.equals("2*2*3")) {
			this.registerFrame(new short[] { 0, 0, 1, 1, 0 });
			this.registerFrame(new short[] { 1, 0, 1, 1, 0 });
			this.registerFrame(new short[] { 2, 0, 1, 4, 0 });
			this.registerFrame(new short[] { 3, 0, 1, 4, 0 });
			this.registerFrame(new short[] { 0, 1, 3, 0, 1 });
			this.registerFrame(new short[] { 1, 1, 3, 0, 1 });
			this.registerFrame(new short[] { 2, 1, 3, 3, 1 });
			this.registerFrame(new short[] { 3, 1, 3, 3, 1 });
		}
	}

	private void registerFrame(short[] values) {
		// Key comes from the first two shorts, so {3, 1, ...} is stored under 301.
		this.frames.put(new IdKey(values[0] * 100 + values[1]),
				values);
	}

	/**
	 * Only records with more than one frame animate. frameTimer counts calls up to frameCount, so
	 * frameCount 4 advances every fourth call; looping records wrap to 0 after the last frame,
	 * e.g. two frames play 0,1,0.
	 */
	public final void advanceAnimation(Actor actor) {
		short[] frame;
		if ((frame = (short[]) this.frames.get(actor.animKey)) != null
				&& frame[2] > 1) {
			if (++actor.frameTimer >= actor.frameCount) {
				actor.frameTimer = 0;
				actor.frameIndex += actor.frameStep;
				// On reaching the last frame the index is clamped and the step turns to -1; the
				// early return keeps going backwards while index is above 0, and at 0 the step
				// turns forward, so three frames play 0,1,2,1,0,1.
				if (frame[4] != 0) {
					if (actor.frameIndex >= frame[2] - 1) {
						actor.frameIndex = (byte) (frame[2] - 1);
						actor.frameStep = -1;
					}
					if (actor.frameIndex > 0)
						return;
					else
						actor.frameIndex = 0;
				} else if (actor.frameIndex >= frame[2])
					actor.frameIndex = 0;
				actor.frameStep = 1;
			}
			return;
		}
	}

	/**
	 * The image comes from ResourceCache by spawnIndex. For "1*1*1" the cell is frameCount - 1,
	 * the raw frame code stored by Actor, instead of start plus frameIndex. The sprite is centred
	 * on the 16-pixel tile and bottom-aligned: a 24x32 sprite at x,y is drawn at x-4, y-16.
	 */
	public final void drawActor(Graphics graphics, int x, int y, Actor actor) {
		short[] frame = (short[]) this.frames.get(actor.animKey);
		Sprite sprite = ResourceCache
				.loadSprite(actor.spawnIndex);
		if (frame != null && sprite != null) {
			int frameIdx = this.typeName.equals("1*1*1") ? actor.frameCount - 1
					: frame[3] + actor.frameIndex;
			sprite.draw(graphics, frameIdx, x - (sprite.width - 16) / 2, y
					- sprite.height + 16);
		}
	}
}
