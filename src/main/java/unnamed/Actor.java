/*
 * Holds one map actor's pixel position, animation state and control rule, at 16 pixels per tile.
 * The constructor and moveTo set position, facing and variant; setFacing and setVariant rebuild
 * animKey, which SpriteTable uses to find the frame record. update lets the ActorRule act while
 * autoRefresh is on, then asks the SpriteTable to advance frames; draw hands the offset pixel
 * position to the same SpriteTable. setMap must supply tileData before flush or moveTo, since
 * flush writes into it using mapX as the row width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	private SpriteTable renderer;
	public RingBuffer model;
	private ActorRule rule;

	public boolean visible = true;
	public int pixelX;
	public int pixelY;
	public int mapX;
	public int mapY;
	public byte[] tileData;
	public Object[] actions;
	public boolean fixed = false;
	public int typeIndex;
	public String label;
	public int spawnIndex;
	public byte level;
	public byte kind;
	public byte speed;
	public byte frameCount;
	public byte frameIndex;
	public byte frameTimer;
	public byte frameStep = 1;
	public IdKey animKey = new IdKey();
	public boolean hidden;
	public boolean moved;
	public boolean active = true;
	public boolean stopped;
	public boolean autoRefresh = true;
	public boolean manual;
	public boolean locked;

	public short homeColumn;
	public short homeRow;
	public short cellWidth;
	public short cellHeight;

	public short tileColumn;
	public short tileRow;
	public short anchorX;
	public short anchorY;

	public short offsetX;
	public short offsetY;
	public short stepsLeft;
	public short tileValue;  // value written back into the tile array by flush()

	public byte stepping;
	public byte baseState;
	public boolean stateChanged;
	public byte savedState;
	public byte lastState;
	public boolean eventChecked;
	public byte resumeDirection;

	private byte variant;

	/**
	 * For the "1*1*1" sprite type the speed and frame codes are stored raw; any other type maps
	 * them through ClassNames lookup tables. rule is stored both by setControl and again at the
	 * end.
	 */
	public Actor(int typeIndex, String label, int tileX, int tileY, byte facing,
			byte variant, byte speedCode, byte frameCode, SpriteTable sprite,
			int spawn, ActorRule rule, RingBuffer model, byte level,
			Object[] extra) {
		this.typeIndex = typeIndex;
		this.label = label;
		this.pixelX = tileX * 16;
		this.pixelY = tileY * 16;
		this.baseState = facing;
		// kind starts at 0, so facing 0 or a value outside 0–3 leaves kind at 0 without a refresh;
		// setSprite's refreshAnim still rebuilds animKey afterwards.
		setFacing(facing);
		setVariant(variant);
		this.setSprite(sprite);
		if (sprite.typeName.equals("1*1*1")) {
			this.speed = speedCode;
			this.frameCount = frameCode;
		} else {
			this.speed = ClassNames.speedTable[speedCode];
			this.frameCount = ClassNames.frameCountTable[frameCode];
		}
		this.spawnIndex = spawn;
		this.setControl(rule);
		this.setModel(model);
		this.level = level;
		this.actions = extra;
		this.rule = rule;
	}

	/**
	 * rule.place runs after the fields are set, so it sees the new map size and tile array.
	 */
	public final void setMap(int mapX, int mapY, byte[] tileData) {
		this.mapX = mapX;
		this.mapY = mapY;
		this.tileData = tileData;
		rule.place(this);
	}

	public final void setControl(ActorRule rule) {
		this.rule = rule;
		// The current tile becomes the home cell, e.g. pixelX 48 gives homeColumn 3; stepping
		// restarts at 0.
		this.homeColumn = (short) (pixelX / 16);
		this.homeRow = (short) (pixelY / 16);
		this.stepping = 0;
	}

	public final void setModel(RingBuffer model) {
		this.model = model;
		this.moved = false;
	}

	public final void setSprite(SpriteTable sprite) {
		this.renderer = sprite;
		refreshAnim();
	}

	public final void setState(int state) {
		// Only records a pending state: savedState holds the request and lastState the baseState
		// at the moment of the call.
		this.stateChanged = true;
		this.savedState = (byte) state;
		this.lastState = this.baseState;
	}

	public final void flush() {
		// Row-major index: with mapX 20, tileRow 2 and tileColumn 5, byte 45 receives tileValue
		// truncated to a byte.
		this.tileData[this.tileRow * mapX + this.tileColumn] = (byte) this.tileValue;
	}

	public final void moveTo(int tileX, int tileY, byte facing) {
		// flush runs before the pixel position changes, so tileValue goes back to the cell the
		// actor held before the move.
		this.flush();
		this.pixelX = tileX * 16;
		this.pixelY = tileY * 16;
		rule.place(this);
		this.baseState = facing;
		this.setFacing(facing);
	}

	public final void markStopped() {
		this.stopped = true;
	}

	private void refreshAnim() {
		// Key is kind*100+variant, matching SpriteTable's values[0]*100+values[1]; facing 2 with
		// variant 1 gives 201. The frame resets so a new animation starts at its first frame,
		// moving forward.
		this.animKey.value = this.kind * 100 + this.variant;
		this.frameIndex = 0;
		this.frameStep = 1;
	}

	public final void setFacing(byte value) {
		// Only facings 0–3 are accepted, and an unchanged value is ignored so a running animation
		// is not restarted.
		if (value != this.kind && value >= 0 && value < 4) {
			this.kind = value;
			refreshAnim();
		}
	}

	public final void setVariant(byte value) {
		// Only variants 0 and 1 are accepted; an unchanged value keeps the current animation
		// running.
		if (value != this.variant && value >= 0 && value < 2) {
			this.variant = value;
			refreshAnim();
		}
	}

	public final void update() {
		if (autoRefresh && rule != null) {
			rule.applyRule(this);
		}
		if (renderer != null)
			renderer.advanceAnimation(this);
	}

	public final void draw(Graphics graphics, int x, int y) {
		if (visible && renderer != null) {
			// offsetX and offsetY shift the drawing without changing pixelX or pixelY.
			renderer.drawActor(graphics, x + pixelX + this.offsetX,
					y + pixelY + this.offsetY, this);
		}
	}

}
