/*
 * Models one combatant whose numbers live in two tables. The first, stats, has 19 rows of five
 * columns, and column 3 is derived as (column 0 + column 1) * column 2 / 100. The second, effects,
 * has 19 rows of mode, amount and remaining turns. The constructor seeds both from a FrameSet
 * template and a GameConfig level table. useItem, applyItemEffects, attack and applyRecovery then
 * rewrite stats 3 and 5 through SaveManager.clamp and record the change in lastDelta and
 * lastDeltaAux. Level-ups and equipment add to stat columns and recompute column 3, and save and
 * load stream stats, items, equipment and the dead flag in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Hero {
   public int typeId;
   public int portraitId;
   public int templateIndex;
   public String name;
   /**
    * Filled with five-column rows by the constructor or by load; column 3 must be recomputed
    * whenever columns 0 to 2 change, as useItem, applySkill and learnSkills do.
    */
   public int[][] stats = new int[19][];
   /**
    * Per row, index 0 is 1 for a flat bonus or anything else for a percentage, index 1 is the
    * amount and index 2 the turns left; getEffectiveStat applies a row only while index 2 is
    * positive.
    */
   public int[][] effects = new int[19][3];
   /**
    * Five slots indexed by item.type - 10, each holding the id of the equipped item or 0, kept by
    * applySkill.
    */
   public short[] equipment = new short[5];
   public short[] itemIds;
   public short[] dropTable;
   public int actionCursor;
   public boolean isEnemy;
   public int level;
   public int unitIndex;
   public boolean dead;
   public boolean alive = true;
   public boolean ranAway;
   /**
    * Value written to stat 3 column 0 minus its value before, set by the last item, attack or
    * recovery.
    */
   public int lastDelta;
   /**
    * Same as lastDelta, for stat 5 column 0.
    */
   public int lastDeltaAux;
   public EffectAnimator display;

   private Hero() {
   }

   public Hero(int templateIndex, boolean isEnemy) {
      // values[0] gives the type id and values[1] the level field; every later value seeds one
      // stat row.
      FrameSet frameSet = ResourceCache.getFrameSet(templateIndex);
      this.typeId = frameSet.values[0];
      this.portraitId = 5000 + this.typeId;
      this.isEnemy = isEnemy;
      this.level = frameSet.values[1];
      this.templateIndex = templateIndex;
      this.name = frameSet.name;
      this.stats = new int[19][];

      for(int i = 2; i < frameSet.values.length; ++i) {
         // Bonus 0 and percentage 100 make the derived column (v + 0) * 100 / 100 = v from the
         // start.
         this.stats[i - 2] = new int[]{frameSet.values[i], 0, 100, frameSet.values[i], 0};
      }

      // Level tables are indexed by templateIndex - 1 and hold the first level at table[0], then
      // eight values per level, so stat 0 at 3 with table[0] = 1 reads index (3 - 1) * 8 + 1 = 17.
      if (!isEnemy) {
         int currentLevel = this.getStat(0, 0);
         int[] table = GameConfig.intTables[this.templateIndex - 1];
         this.setStat(1, 0, table[(currentLevel - table[0]) * 8 + 1], true);
      }

      if (frameSet.itemIds != null) {
         // Enemies get an exact copy of the template ids; allies get 50 slots with the template
         // ids first and zeros after them.
         this.itemIds = isEnemy ? new short[frameSet.itemIds.length] : new short[50];

         for(int i = 0; i < frameSet.itemIds.length; ++i) {
            this.itemIds[i] = frameSet.itemIds[i];
         }
      } else {
         this.itemIds = new short[50];
      }

      this.dropTable = frameSet.dropTable;
      this.display = new EffectAnimator(this);
   }

   /**
    * With clear true, every turn counter drops to 0 and its display counter is reset; otherwise
    * each running effect loses one turn and display.done is set false. Nothing changes when
    * GameScreen.checkIntegrity0() returns true.
    */
   public final void tickEffects(boolean clear) {
      if (GameScreen.checkIntegrity0()) {
         return;
      }

      for(int i = 0; i < this.effects.length; ++i) {
         if (clear) {
            this.effects[i][2] = 0;
            this.display.resetCounter(i);
         } else if (this.effects[i][2] > 0) {
            --this.effects[i][2];
            this.display.done = false;
         }
      }

   }

   public final int getStat(int stat, int column) {
      return this.stats[stat][column];
   }

   /**
    * Returns the first matching slot or -1; in the 50-slot ally array unused slots hold 0, so id 0
    * finds the first free slot.
    */
   public final int indexOfItem(int itemId) {
      for(int i = 0; i < this.itemIds.length; ++i) {
         if (this.itemIds[i] == itemId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * replace true overwrites and false adds; neither recomputes column 3, so callers that touch
    * columns 0 to 2 do that themselves.
    */
   public final void setStat(int stat, int column, int value, boolean replace) {
      if (replace) {
         this.stats[stat][column] = value;
      } else {
         this.stats[stat][column] += value;
      }

   }

   /**
    * load reads exactly this sequence, so the two must change together; any failure becomes a
    * RuntimeException without its cause.
    */
   public final void save(DataOutputStream stream) {
      try {
         for(int i = 0; i < this.stats.length; ++i) {
            SaveManager.writeIntArray(stream, this.stats[i]);
         }

         SaveManager.writeShortArray(stream, this.itemIds);
         SaveManager.writeShortArray(stream, this.equipment);
         stream.writeBoolean(this.dead);
      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   /**
    * Each array is replaced by what was read, so the item list keeps whatever length was saved.
    */
   public final void load(DataInputStream stream) {
      try {
         for(int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = SaveManager.readIntArray(stream);
         }

         this.itemIds = SaveManager.readShortArray(stream);
         this.equipment = SaveManager.readShortArray(stream);
         this.dead = stream.readBoolean();
      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   /**
    * Column 3 adjusted by a running effect on the same row: mode 1 adds the amount, other modes
    * scale by percent, so 80 with +25 gives 80 * 125 / 100 = 100.
    */
   public final int getEffectiveStat(int stat) {
      int value = this.stats[stat][3];
      if (this.effects[stat][2] > 0) {
         if (this.effects[stat][0] == 1) {
            value += this.effects[stat][1];
         } else {
            value = value * (100 + this.effects[stat][1]) / 100;
         }
      }

      return value;
   }

   /**
    * Types 2 and 3 first clear dead and every effect. params[2] and params[3] give the mode and
    * amount for stat 3, params[4] and params[5] for stat 5; mode 1 is flat and any other mode is a
    * percentage of column 3 of stat 2 or 4.
    */
   public final void useItem(Item item) {
      if (item.type == 2 || item.type == 3) {
         this.dead = false;
         this.tickEffects(true);
      }

      short amount;
      int value;
      if ((amount = item.params[3]) != 0) {
         if (item.params[2] == 1) {
            value = SaveManager.clamp(this.getStat(3, 0) + amount, this.getStat(2, 3));
         } else {
            value = this.getStat(2, 3);
            // Percent mode scales by the cap: a cap of 200 with amount 25 adds 50 to the current
            // value before clamping.
            value = SaveManager.clamp(this.getStat(3, 0) + value * amount / 100, value);
         }

         this.lastDelta = value - this.getStat(3, 0);
         this.setStat(3, 0, value, true);
      } else {
         this.lastDelta = 0;
      }

      if ((amount = item.params[5]) != 0) {
         if (item.params[4] == 1) {
            value = SaveManager.clamp(this.getStat(5, 0) + amount, this.getStat(4, 3));
         } else {
            value = this.getStat(4, 3);
            value = SaveManager.clamp(this.getStat(5, 0) + value * amount / 100, value);
         }

         this.lastDeltaAux = value - this.getStat(5, 0);
         this.setStat(5, 0, value, true);
      } else {
         this.lastDeltaAux = 0;
      }

      // Pairs of (stat, bonus) starting at index 6
      for(int i = 6; i < item.params.length; i += 2) {
         // The bonus stays in column 0 and column 3 is recomputed at once, so later reads in this
         // method see it.
         this.setStat(item.params[i], 0, item.params[i + 1], false);
         this.setStat(item.params[i], 3, (this.getStat(item.params[i], 0) + this.getStat(item.params[i], 1)) * this.getStat(item.params[i], 2) / 100, true);
      }

      // Groups of four, an effect row and its three values, overwriting any running effect on that
      // row.
      for(int i = 0; item.effects != null && i < item.effects.length; i += 4) {
         for(int j = 0; j < 3; ++j) {
            this.effects[item.effects[i]][j] = item.effects[i + j + 1];
         }
      }

      // When column 4 of stat 10 is nonzero it is rewritten with the current effective stat 10,
      // keeping it in step with the effects just applied.
      if (this.getStat(10, 4) != 0) {
         this.setStat(10, 4, this.getEffectiveStat(10), true);
      }

   }

   /**
    * Unlike useItem, params[4] and params[5] drive stat 3 and params[6] and params[7] drive stat
    * 5, and the sign depends on whether source and this hero share isEnemy.
    */
   public final void applyItemEffects(Hero source, Item item) {
      short amount;
      if ((amount = item.params[5]) != 0) {
         int delta;
         if (source.isEnemy == this.isEnemy) {
            if (item.params[4] == 1) {
               delta = amount;
            } else {
               delta = this.getStat(2, 3) * amount / 100;
            }

            // Only same-side use can revive, and only when (type - 20) % 4 is 2 or 3: type 22
            // revives, type 21 does not.
            if ((item.type - 20) % 4 > 1) {
               this.dead = false;
            }
         } else if (item.params[4] == 1) {
            delta = -amount;
         } else {
            // Percent mode uses source stat 6 against this hero's stat 8 when this hero is an
            // ally, or stat 7 against stat 9 for an enemy, raised by 20%: 60 at 150 against 50
            // gives -((90 - 50) * 12 / 10) = -48.
            int damage;
            if (!this.isEnemy) {
               damage = -((source.getEffectiveStat(6) * amount / 100 - this.getEffectiveStat(8)) * 12 / 10);
            } else {
               damage = -((source.getEffectiveStat(7) * amount / 100 - this.getEffectiveStat(9)) * 12 / 10);
            }

            // Caps at -1, so the formula part always takes at least one point before the random
            // extra.
            if (damage > -1) {
               damage = -1;
            }

            if (!this.isEnemy) {
               delta = damage - (SaveManager.randomInt(5) + 5);
            } else {
               delta = damage - (SaveManager.randomInt(5) + 10);
            }

            short bonusStat;
            // Here params[3] names a stat whose column 3 scales the damage by percent: -48 with 25
            // becomes -60.
            if ((bonusStat = item.params[3]) != 0) {
               delta += delta * this.getStat(bonusStat, 3) / 100;
            }
         }

         int value = SaveManager.clamp(delta + this.getStat(3, 0), this.getStat(2, 3));
         this.lastDelta = value - this.getStat(3, 0);
         this.setStat(3, 0, value, true);
      } else {
         this.lastDelta = 0;
      }

      int auxAmount;
      if ((auxAmount = item.params[7]) != 0) {
         // Against the other side the stat 5 amount is negated in both modes.
         if (source.isEnemy != this.isEnemy) {
            auxAmount = -auxAmount;
         }

         int value;
         if (item.params[6] == 1) {
            value = SaveManager.clamp(this.getStat(5, 0) + auxAmount, this.getStat(4, 3));
         } else {
            int maxValue = this.getStat(4, 3);
            value = SaveManager.clamp(this.getStat(5, 0) + maxValue * auxAmount / 100, maxValue);
         }

         this.lastDeltaAux = value - this.getStat(5, 0);
         this.setStat(5, 0, value, true);
      } else {
         this.lastDeltaAux = 0;
      }

      // Groups of five: effect row, three values and a chance read only for effect 15. A single
      // roll per group means effect 15 copies either all three values or none.
      for(int i = 0; item.effects != null && i < item.effects.length; i += 5) {
         int roll = item.effects[i] == 15 ? SaveManager.randomInt(100) : 0;
         for(int j = 0; j < 3; ++j) {
            if (item.effects[i] == 15) {
               // Effect 15 only lands on a roll reduced by the resistance stat 17
               if (roll < item.effects[i + 4] * (100 - this.getStat(17, 3)) / 100) {
                  this.effects[item.effects[i]][j] = item.effects[i + j + 1];
                  this.display.resetCounter(item.effects[i]);
               }
            } else {
               this.effects[item.effects[i]][j] = item.effects[i + j + 1];
               this.display.resetCounter(item.effects[i]);
            }
         }
      }

      if (this.getStat(10, 4) != 0) {
         this.setStat(10, 4, this.getEffectiveStat(10), true);
      }

   }

   /**
    * Mode 1 uses the plain difference of attacker stat 6 and this hero's stat 8. Other modes raise
    * stat 6 by 20% against allies or double it against enemies first, and the difference is then
    * raised by 20%. Mode 1 with 50 against 20 gives -(30 * 12 / 10) = -36.
    */
   public final void attack(Hero attacker, int mode) {
      int damage;
      if (mode == 1) {
         if (!this.isEnemy) {
            damage = -((attacker.getEffectiveStat(6) - this.getEffectiveStat(8)) * 12 / 10);
         } else {
            damage = -((attacker.getEffectiveStat(6) - this.getEffectiveStat(8)) * 12 / 10);
         }
      } else if (!this.isEnemy) {
         damage = -((attacker.getEffectiveStat(6) * 12 / 10 - this.getEffectiveStat(8)) * 12 / 10);
      } else {
         damage = -((attacker.getEffectiveStat(6) * 2 - this.getEffectiveStat(8)) * 12 / 10);
      }

      // Unlike applyItemEffects the cap is 0, so a fully blocked hit still takes the random extra
      // of 5 or 10 plus SaveManager.randomInt(5).
      if (damage > 0) {
         damage = 0;
      }

      if (!this.isEnemy) {
         damage -= SaveManager.randomInt(5) + 5;
      } else {
         damage -= SaveManager.randomInt(5) + 10;
      }

      // Bonus terms all scale this pre-bonus value, so they add up rather than compound.
      int baseDamage = damage;

      // A stat from 14 to 17 adds damage only when the attacker has column 4 set on it, scaled by
      // this hero's column 3 of the same stat: base -40 with 50 adds -20.
      for(int stat = 14; stat <= 17; ++stat) {
         if (attacker.getStat(stat, 4) != 0) {
            damage += baseDamage * this.getStat(stat, 3) / 100;
         }
      }

      int value = SaveManager.clamp(damage + this.getStat(3, 0), this.getStat(2, 3));
      this.lastDelta = value - this.getStat(3, 0);
      this.setStat(3, 0, value, true);
      // Attacks never touch stat 5, so its delta is reset.
      this.lastDeltaAux = 0;
   }

   /**
    * Equips (equip true) or unequips item in slot item.type - 10, which must be 0 to 4 to fit
    * equipment. Equipping first unequips the id already in the slot through a recursive call, so
    * the slot drops to 0 before the new id is added. useCount moves by the same sign.
    */
   public final void applySkill(Item item, boolean equip) {
      int sign = -1;
      if (equip) {
         if (this.equipment[item.type - 10] > 0) {
            this.applySkill(ResourceCache.getItem(this.equipment[item.type - 10]), false);
         }

         sign = 1;
      }

      item.useCount += sign;
      this.equipment[item.type - 10] = (short)(this.equipment[item.type - 10] + sign * item.id);
      short[] params = item.params;
      // From index 4, params are (stat, column, amount) triples, signed so unequipping reverses
      // what equipping added.
      int i = 4;

      // Triples of (stat, column, amount) starting at index 4
      while(params != null && i < params.length) {
         this.setStat(params[i], params[i + 1], params[i + 2] * sign, false);
         this.setStat(params[i], 3, (this.getStat(params[i], 0) + this.getStat(params[i], 1)) * this.getStat(params[i], 2) / 100, true);
         i += 3;
      }

      // A lowered maximum can leave stat 3 or 5 above its cap, so both are pulled down; they are
      // never raised here.
      if (this.getStat(3, 0) > this.getStat(2, 3)) {
         this.setStat(3, 0, this.getStat(2, 3), true);
      }

      if (this.getStat(5, 0) > this.getStat(4, 3)) {
         this.setStat(5, 0, this.getStat(4, 3), true);
      }

   }

   /**
    * Steps one level at a time up to targetLevel and appends Integer ids of skills to learned.
    * Returns false only when targetLevel is below the current level, and true with no change when
    * the two are equal.
    */
   public final boolean learnSkills(int targetLevel, Vector learned) {
      int currentLevel = this.getStat(0, 0);
      if (targetLevel < currentLevel) {
         return false;
      } else {
         int steps = targetLevel - currentLevel;
         int newLevel = currentLevel;

         for(int step = 0; step < steps; ++step) {
            ++newLevel;
            int[] table = GameConfig.intTables[this.templateIndex - 1];
            int row = (newLevel - table[0]) * 8 + 1;
            this.setStat(0, 0, newLevel, true);
            // Runs before stat 1 column 0 is replaced, so the carry is taken modulo the previous
            // value, which must be nonzero.
            this.setStat(1, 4, this.getStat(1, 4) % this.getStat(1, 0), true);
            // Row layout: stat 1 column 0 is set, then stats 2, 4, 6, 7, 8, 12 and 10 gain the
            // next seven values in column 0.
            this.setStat(1, 0, table[row], true);
            this.setStat(2, 0, table[row + 1], false);
            this.setStat(4, 0, table[row + 2], false);
            this.setStat(6, 0, table[row + 3], false);
            this.setStat(7, 0, table[row + 4], false);
            this.setStat(8, 0, table[row + 5], false);
            this.setStat(12, 0, table[row + 6], false);
            this.setStat(10, 0, table[row + 7], false);

            // Recomputes every derived column from row 2 up after the gains, then refills stats 3
            // and 5 to their new caps and clears dead.
            for(int i = 2; i < this.stats.length; ++i) {
               int[] stat = this.stats[i];
               stat[3] = (stat[0] + stat[1]) * stat[2] / 100;
            }

            this.setStat(3, 0, this.getStat(2, 3), true);
            this.setStat(5, 0, this.getStat(4, 3), true);
            this.dead = false;
            short[] skillTable = GameConfig.shortTables[this.templateIndex];
            int reachedLevel = this.getStat(0, 0);

            // Collect skills unlocked at this level and earlier ones not yet known
            for(int i = 0; i < skillTable.length; i += 2) {
               if (skillTable[i] <= reachedLevel) {
                  Item skill = ResourceCache.getItem(skillTable[i + 1]);
                  // skillTable holds (level, item id) pairs; a skill at the reached level is
                  // always reported, an earlier one only if its id is not in itemIds.
                  if (skillTable[i] == reachedLevel || skillTable[i] < reachedLevel && this.indexOfItem(skill.id) == -1) {
                     learned.addElement(new Integer(skill.id));
                  }
               }
            }
         }

         return true;
      }
   }

   public final boolean hasEffect(int effect) {
      return this.effects[effect][2] > 0;
   }

   /**
    * Only effect 14 acts. It removes a flat amount in mode 1, otherwise a percentage of the
    * current value rather than the cap, so 10% of 80 removes 8. It then sets display.done and
    * animator mode 5.
    */
   public final void applyRecovery(int effect) {
      int mode = this.effects[effect][0];
      int amount = this.effects[effect][1];
      if (effect == 14) {
         int current = this.getStat(3, 0);
         int delta;
         if (mode == 1) {
            delta = 0 - amount;
         } else {
            delta = 0 - current * amount / 100;
         }

         int value = SaveManager.clamp(delta + this.getStat(3, 0), this.getStat(2, 3));
         this.lastDelta = value - this.getStat(3, 0);
         this.setStat(3, 0, value, true);
         this.display.done = true;
         this.display.setMode(5);
      }

   }
}
