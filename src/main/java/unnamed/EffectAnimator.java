/*
 * Animates a combatant's portrait: setMode picks a short motion script, advanceStep plays it one
 * step per call by writing offsets into velX, velY and bob, and renderFrame draws the portrait
 * sprite for the current stage using those offsets. Horizontal motion is mirrored whenever
 * player.isEnemy is set. renderCore adds mode overlays such as a popup icon or the number in
 * player.lastDelta or lastDeltaAux, and renderOverlay adds two effect icons that blink until their
 * counters pass 20. After setMode, advanceStep is called until it reports the script has ended.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectAnimator {
	public Hero player;

	public int originX;
	public int originY;
	public int velX;
	public int velY;
	public int bob;
	private int mode;
	private int step;
	/**
	 * Per-step horizontal offsets for mode 1, settling to rest; mode 2 reads directionTable, mode
	 * 5 reads shakeTable as vertical bob, stage 1 reads pulseTable, and mode 4 only uses
	 * zeroTable's length as its duration.
	 */
	private static byte[] bounceTable = { 3, -2, 2, -1, 1, 0, 0, 0, 0 };
	private static byte[] directionTable = { 1, -1, 1, -1, 1, -1, 0 };
	private static byte[] shakeTable  = { 0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0 };
	private static byte[] pulseTable  = { 0, -4, -2, -1,   0,  0,  0,  0, 4, 2, 0, 0, 0, 0 };
	private static byte[] zeroTable  = { 0, 0, 0, 0, 0 };

	public int stage;
	public int baseY;
	public int groundY;
	public int dropY;
	public int frameIndex;
	public int flashTick;
	public int shakeAmount;
	public int lightTick;
	public boolean visible = true;
	public int jumpCount;
	public boolean done;

	private boolean showAux;
	private int timer;
	public int boxWidth;
	public int boxHeight;
	private int screenX;
	private int screenY;
	/**
	 * Indexed by effect number; only 14 and 15 are used here, counting blink draws for the two
	 * effect icons until resetCounter clears them.
	 */
	private int[] counters = new int[19];

	public EffectAnimator(Hero player) {
		this.stage = 0;
		this.done = false;
		this.timer = 0;
		this.boxWidth = 0;
		this.boxHeight = 0;
		this.flashTick = 0;
		this.player = player;
	}

	public final void setOrigin(int originX, int originY) {
		Object unused = null;
		// When checkIntegrity0 returns true the origin and offsets are left unchanged.
		if (GameScreen.checkIntegrity0())
			return;
		this.originX = originX;
		this.originY = originY;
		this.velX = 0;
		this.velY = 0;
		this.bob = 0;
	}

	public final void setMode(int mode) {
		this.mode = mode;
		this.step = 0;
		this.velX = 0;
		this.velY = 0;
		this.showAux = false;
	}

	/**
	 * Each call applies the table entry at step, then increments step; a script run past its table
	 * calls setMode(0), zeroing velocities. Returns true only when mode is 0 and stage is not 7,
	 * e.g. mode 1 gives nine false results and true on the tenth call.
	 */
	public final boolean advanceStep() {
		switch (this.mode) {
			case 0:
				this.velX = 0;
				this.velY = 0;
				break;
			case 1:
				if (this.step < bounceTable.length) {
					this.velX = bounceTable[this.step];
					this.velX = this.player.isEnemy ? -this.velX : this.velX;
					this.velY = 0;
				} else
					setMode(0);
				break;
			case 2:
				if (this.step < directionTable.length) {
					this.velX = directionTable[this.step];
					this.velX = this.player.isEnemy ? -this.velX : this.velX;
					this.velY = 0;
				} else
					setMode(0);
				break;
			case 3:
				if (this.step < 12) {
					// Mode 3 holds still for steps 0–3, then sits 26 pixels out (negated for
					// enemies) for steps 4–11.
					this.velX = this.step > 3 ? (this.player.isEnemy ? -26 : 26) : 0;
					this.velY = 0;
				} else
					setMode(0);
				break;
			case 4:
				if (this.step < zeroTable.length) {
					this.velX = 0;
					this.velY = 0;
				} else
					setMode(0);
				break;
			case 5:
				if (this.step < shakeTable.length) {
					// With a zero main delta at step 0, the aux value is shown from the start
					// instead.
					if (this.player.lastDelta == 0 && this.step == 0) {
						this.showAux = true;
					}
					this.bob = shakeTable[this.step];
				} else if (!this.showAux && this.player.lastDeltaAux != 0) {
					// replay the bounce once more for the second value
					this.showAux = true;
					this.step = 0;
				} else
					setMode(0);
				break;
		}
		this.step++;
		if (this.mode == 0 && this.stage != 7)
			return true;
		return false;
	}

	public final void render(Graphics graphics) {
		// A hidden enemy flickers out: lightTick counts calls, the calls where it reaches 3 and 6
		// draw nothing, and once it passes 7 nothing is drawn at all.
		if (!this.visible && this.player.isEnemy) {
			if (this.lightTick > 7)
				return;
			this.lightTick++;
			if (this.lightTick % 3 == 0)
				return;
		}
		this.renderFrame(graphics);
	}

	public final void renderOverlay(Graphics graphics) {
		// screenX, screenY and timer come from the most recent renderFrame call, so render should
		// run before this in a frame.
		this.renderCore(graphics);
		int baseOffset = this.player.isEnemy ? 3 : 8;
		// Icons appear only while the combatant is alive, has stat 3 above zero and has not run
		// away.
		if (!this.player.dead
				&& this.player.getStat(3, 0) > 0 && !this.player.ranAway) {
			int extraOffset = this.player.isEnemy ? -8 : 10;
			Sprite icon;
			if (this.player.hasEffect(14)) {
				icon = ResourceCache.loadSprite(ResourceCache.EFFECT_ICON_LEFT);
				// After more than 20 blink draws the icon cycles frames 0–2, one frame per 3 timer
				// ticks; before that it is drawn on frame 0 only when timer is a multiple of 3,
				// each such draw adding one to the counter, so it blinks.
				if (this.counters[14] > 20) {
					icon.draw(graphics, this.timer / 3 % 3,
							this.screenX + this.boxWidth
									/ 2- icon.width - 5,
									this.screenY + baseOffset - icon.height + 3);
				} else {
					if (this.timer % 3 == 0) {
						this.counters[14]++;
						icon.draw(graphics, 0,
								this.screenX + this.boxWidth
										/ 2 - icon.width - 5,
										this.screenY + baseOffset - icon.height + 3);
					}
				}
			}
			if (this.player.hasEffect(15)) {
				icon = ResourceCache.loadSprite(ResourceCache.EFFECT_ICON_RIGHT);
				if (this.counters[15] > 20) {
					icon.draw(graphics, this.timer / 3 % 3,
							this.screenX + this.boxWidth
									/ 2 + 5,
									this.screenY + baseOffset + extraOffset - icon.height + 3);
				} else {
					if (this.timer % 3 == 0) {
						this.counters[15]++;
						icon.draw(graphics, 0,
								this.screenX + this.boxWidth
										/ 2 + 5,
										this.screenY + baseOffset + extraOffset - icon.height + 3);
					}
				}
			}
		}
	}

	private void renderCore(Graphics graphics) {
		switch (this.mode) {
			// The popup shows frame 0 until step reaches zeroTable's length, then frame 1, raised
			// by bob.
			case 4:
				Sprite icon;
				if ((icon = ResourceCache.loadSprite(ResourceCache.POPUP_ICON)) != null)
					icon.draw(graphics, this.step >= zeroTable.length ? 1 : 0,
							this.originX - icon.width / 2, this.originY + this.bob
							- 7 - icon.height);
				break;
			case 5:
				// Mode 5 draws the signed delta in gain digits when positive and loss digits
				// otherwise, lifted by bob; showAux switches to the second value.
				if (this.player.lastDelta == 0 && this.player.lastDeltaAux == 0)
					break;
				if (!this.showAux) {
					icon = ResourceCache
							.loadSprite(this.player.lastDelta > 0 ? ResourceCache.GAIN_DIGITS
									: ResourceCache.LOSS_DIGITS);
					ScreenRenderer.drawNumberWithTile(this.player.lastDelta, 1, icon, graphics,
							this.originX, this.originY + this.bob - 7);
				} else {
					icon = ResourceCache
							.loadSprite(this.player.lastDeltaAux > 0 ? ResourceCache.AUX_GAIN_DIGITS
									: ResourceCache.AUX_LOSS_DIGITS);
					ScreenRenderer.drawNumberWithTile(this.player.lastDeltaAux, 1, icon, graphics,
							this.originX, this.originY + this.bob - 7);
				}
				break;
		}
	}

	private void renderFrame(Graphics graphics) {
		// Every call advances timer and recomputes screenX and screenY: stages 0 and 6 anchor on
		// originX/originY, the others on baseY/groundY. boxWidth and boxHeight take the portrait
		// size only while still 0.
		this.timer++;
		int baseOffset = this.player.isEnemy ? 3 : 8;
		int frame;
		int extraOffset;
		frame = 0;
		extraOffset = 0;
		screenX = 0;
		screenY = 0;
		Sprite icon = ResourceCache
				.loadSprite(this.player.portraitId);
		if (this.boxWidth == 0)
			this.boxWidth = icon.width;
		if (this.boxHeight == 0)
			this.boxHeight = icon.height;
		switch (this.stage) {
			case 0:
				this.baseY = 0;
				this.groundY = 0;
				int stat = this.player.getStat(3, 0);
				int maxStat = this.player.getStat(2, 3);
				// The non-enemy side shows frame 4 when dead and frame 3 when stat 3 is under 30
				// percent of stat (2,3) outside modes 1 and 2; 20 of 80 gives 25 and picks frame
				// 3.
				if (!this.player.isEnemy && this.player.dead) {
					frame = 4;
				} else if (mode != 1 && mode != 2 && !this.player.isEnemy
						&& stat * 100 / maxStat < 30) {
					frame = 3;
				} else {
					// shakeAmount decays by 2 per frame down to 0, pushing enemies right and
					// others left.
					this.shakeAmount = this.shakeAmount - 2 >= 0 ? this.shakeAmount - 2
							: 0;
					if (this.player.isEnemy) {
						frame = 0;
						extraOffset = this.shakeAmount;
					} else {
						extraOffset = -this.shakeAmount;
						frame = mode != 1 && mode != 2 ? 0 : 2;
					}
				}
				screenX = this.originX + this.velX - this.boxWidth / 2;
				screenY = this.originY + this.velY - this.boxHeight;
				break;
			case 1:
				int delta;
				// Only enemies move here: baseY shifts by the negated pulse entry each frame and
				// frameIndex 4–7 use sprite frame 1; frameIndex 1 adds 4.
				byte offset = this.frameIndex < pulseTable.length ? pulseTable[this.frameIndex]
						: 0;
				if (this.frameIndex > 3 && this.frameIndex <= 7)
					frame = 1;
				else
					frame = 0;
				if (this.player.isEnemy) {
					delta = -offset;
				} else {
					delta = 0;
					frame = 0;
				}
				this.baseY += delta;
				this.frameIndex++;
				screenX = this.baseY + this.velX - this.boxWidth / 2;
				screenY = this.groundY + this.velY - this.boxHeight;
				break;
			case 2:
			case 3:
				screenX = this.baseY + this.velX - this.boxWidth / 2;
				screenY = this.groundY + this.velY - this.boxHeight;
				if (!this.player.isEnemy)
					frame = 1;
				break;
			case 4:
				screenX = this.baseY + this.velX - this.boxWidth / 2;
				screenY = this.groundY + this.velY - this.boxHeight;
				break;
			case 6: {
				// frameIndex increments before the check, so starting from 0 the stage returns to
				// 0 on the fourth call; a dead non-enemy shows frame 3 for the first two calls and
				// frame 4 after.
				if (++this.frameIndex >= 4) {
					this.stage = 0;
				}
				this.baseY = 0;
				this.groundY = 0;
				if (!this.player.isEnemy && this.player.dead) {
					frame = this.frameIndex <= 2 ? 3 : 4;
				} else {
					this.shakeAmount = this.shakeAmount - 2 >= 0 ? this.shakeAmount - 2
							: 0;
					if (this.player.isEnemy) {
						frame = 0;
						extraOffset = this.shakeAmount;
					} else {
						extraOffset = -this.shakeAmount;
						frame = mode != 1 && mode != 2 ? 0 : 2;
					}
				}
				screenX = this.originX + this.velX - this.boxWidth / 2;
				screenY = this.originY + this.velY - this.boxHeight;
				break;
			}
			case 7:
				// Stage 7 lasts until flashTick passes 5, then both reset.
				if (++this.flashTick > 5) {
					this.stage = 0;
					this.flashTick = 0;
				}
				screenX = this.baseY + this.velX - this.boxWidth / 2;
				screenY = this.groundY + this.velY - this.boxHeight;
				break;
		}
		// baseOffset lowers the sprite 3 pixels for enemies and 8 for others.
		icon.draw(graphics, frame, screenX + extraOffset, screenY + baseOffset);
		return;
	}

	public final boolean isActive() {
		if (this.mode != 0)
			return true;
		return false;
	}

	/**
	 * Restarts the blink phase of that effect icon.
	 */
	public final void resetCounter(int index) {
		this.counters[index] = 0;
	}
}
