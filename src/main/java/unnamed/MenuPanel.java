/*
 * Runs the in-game pause menu as a stack of lists kept by a Menu object, where each open level has
 * a list number (0 to 12) and a selected row. update takes the action from menu.handleInput and
 * dispatches on the current level's list. It rebuilds whichever list the player is about to open
 * (equipment slots, item tabs, usable items, party targets, save slots), or applies the confirmed
 * action to heroes, items, saves or volume. render draws the frame and hands off to menu.render,
 * which calls back renderOverlay, beforeRenderItem, afterRenderItem and isLevelShown to paint each
 * list's page. onActiveChanged must run on show, because it clamps the party cursors and fills
 * itemList and itemPool, which every later step indexes through ItemEntry.index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel extends Screen
{

	/**
	 * Read at even positions only: entry i*2 is the stat id shown in row i of the status and
	 * equipment pages, so the 12 entries give six rows (row 2 reads stat 4, row 5 reads stat 10).
	 */
	public int[] layout = new int[]
	{ 2, 0, 4, 1, 6, 2, 7, 3, 8, 4, 10, 5 };

	private String[] slotLabels;
	private String[] menuLabels;
	/**
	 * One shared placeholder for every empty equipment slot; beforeRenderItem spots it by
	 * comparing names, and buildEquipCells adds this same instance once per empty slot.
	 */
	private final ItemEntry emptyCell = new ItemEntry(ResourceCache.getString(ResourceCache.TEXT_NONE), ResourceCache.getString(ResourceCache.TEXT_NONE), -1);
	/**
	 * One row per tab of the item page, picked by columnIndex; each row lists the item types the
	 * tab collects, and the row count (4) is the tab count used for wrap-around.
	 */
	private short[][] slotTypes =
	{
/* 00 */
	{ 0, 1, 2, 3 },
/* 01 */
	{ 10, 11, 12, 13, 14 },
/* 02 */
	{ 6 },
/* 03 */
	{ 30 }, };
	/**
	 * Indexed by the equipment slot chosen in list 1 (slotSelect); each row holds the single item
	 * type that buildUseList offers for that slot.
	 */
	private short[][] categoryTypes =
	{
/* 00 */
	{ 10 },
/* 01 */
	{ 11 },
/* 02 */
	{ 12 },
/* 03 */
	{ 13 },
/* 04 */
	{ 14 }, };
	/**
	 * Item types filterItems keeps for list 3; typesB below does the same for list 11.
	 */
	private byte[] typesA = new byte[]
	{ 20, 21, 22, 23, 24, 25, };
	private byte[] typesB = new byte[]
	{ 26 };
	/**
	 * Passed unchanged as the last two arguments of every drawBarGradient call here.
	 */
	private byte iconCode = 40;
	private byte iconScale = 4;
	/**
	 * One vector per list number, in the same order as the rows of menuMeta, so lists[n] is the
	 * content of list n.
	 */
	private Vector[] lists;
	/**
	 * itemList holds entries from ResourceCache.listActiveItems, which cells from collectItems and
	 * buildEquipCells index; itemPool holds the per-hero items that filterItems cells index.
	 */
	private Vector itemList;
	private Vector itemPool;
	private int itemIndex;
	/**
	 * One byte per party position, filled by checkLearnable: -1 no member, 0 not checked, 1 level
	 * too low, 2 already knows it, 3 can learn it.
	 */
	private byte[] equipFlags;
	private int slotSelect;
	private int tick;
	private Menu menu;
	/**
	 * Stat values indexed by stat id (19 ids): paintCompare fills statCurrent from the equipped
	 * item and statCompare from the highlighted candidate.
	 */
	private int[] statCurrent;
	private int selectedIndex;
	private int columnIndex;
	private int[] statCompare;
	/**
	 * Sprite frame for each main-menu row; the highlighted row uses frame index + slotOrder.length
	 * (9), so frames 9 to 17 are the selected look.
	 */
	private byte[] slotOrder = new byte[]
	{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * scrollOffset is zero or negative (rows scrolled past); scrollDir and scrollTimer are set in
	 * update state 8 and consumed in paintScrollBar.
	 */
	private int scrollOffset;
	private int scrollDir;
	private int scrollTimer;
	private int scrollHold;
	private ItemEntry defaultCell;
	/**
	 * Text shown in list 8, built by buildBreadcrumb on entry and dropped when the panel is
	 * hidden.
	 */
	private String breadcrumb;
	private int targetIndex;
	/**
	 * 1-based save slot picked in list 9, used later by the confirm step in list 6.
	 */
	private int saveSlot;

	public MenuPanel(GameScreen game)
	{
		super(game);
		slotSelect = 0;
		statCurrent = new int[19];
		statCompare = new int[19];
		saveSlot = 0;
		itemList = new Vector<Item>();
		itemPool = new Vector<Item>();
		equipFlags = new byte[3];
		slotLabels = new String[]
		{ "(武器)", "(衣物)", "(首饰)" };
		menuLabels = new String[]
		{ "任务", "属性", "装备", "招式", "心法", "道具", "系统", "音量", "退出" };
		defaultCell = new ItemEntry(ResourceCache.getString(ResourceCache.TEXT_UNEQUIP), ResourceCache.getString(ResourceCache.TEXT_NONE), -1);
		defaultCell.setValue((byte) 0, ResourceCache.SPRITE_UNEQUIP);
		defaultCell.setValue((byte) 1, 0);
		// Thirteen lists to match the thirteen rows of menuMeta; lists with no fixed entries are
		// filled on demand in update.
		lists = new Vector[13];
		for ( int i = 0; i < lists.length; ++i )
			lists[i] = new Vector();
		// Row count for list 1, derived from the screen size and capped at 3 (the number of
		// equipment slots): with lineHeight 16 and viewHeight 220, (130 - 32 + 0) / 16 = 6, capped
		// to 3.
		int listItems = (130 - Constants.lineHeight * 2 + Constants.viewHeight - 220) / Constants.lineHeight;
		if ( listItems > 3 ) listItems = 3;
		// The row index is the list number stored as the level state; the last column is passed
		// through to Menu with the rest.
		int[][] menuMeta = new int[][]
		// WIDTH LISTSIZE TEMPLATE CENTER SPACE SECONDITEM(-1:=W) WIDTH SOUNDID
		{
		{ 33, menuLabels.length, 0, 1, 1, Constants.viewWidth - 37, 4, 16 },
		{ 152, listItems, 2, 1, 0, -1, -1, 13 },
		{ 152, (142 - Constants.lineHeight * 2 + Constants.viewHeight - 220) / Constants.lineHeight, 2, 1, 0, -1, -1, 15, },
		{ 152, (125 - Constants.lineHeight * 2 + Constants.viewHeight - 220) / Constants.lineHeight, 2, 1, 0, -1, -1, 13 },
		{ 152, (125 - Constants.lineHeight * 2 + Constants.viewHeight - 220) / Constants.lineHeight, 2, 0, 0, -1, -1, 15, },
		{ 119, 3, 0, 0, 0, -1, -1, 21, },
		{ 48, 2, 0, 0, 1, -1, -1, 21, },
		{ 48, 1, 0, 0, 1, -1, -1, 0, },
		{ 0, 1, 0, 0, 0, -1, -1, 0, },
		{ 104, 3, 0, 1, 0, -1, -1, 53, },
		{ 48, 3, 0, 1, 1, -1, -1, 21, },
		{ 152, (125 - Constants.lineHeight * 2 + Constants.viewHeight - 220) / Constants.lineHeight, 2, 1, 0, -1, -1, 13, }, /* ITEMS */
		{ 48, 2, 0, 0, 1, -1, -1, 21, }, };
		// Main-menu entries. The numbers match the lists that update prepares for each entry:
		// entry 0 goes with list 8, entry 2 with list 1, entry 5 with list 2, and entry 8 with
		// list 6, the exit confirmation.
		SaveManager.fillMenuItems(lists[0], menuLabels, null, new int[]
		{ 8, 7, 1, 3, 11, 2, 12, 10, 6 });
		SaveManager.fillMenuItems(lists[6], new String[]
		{ "确定", "取消" }, null, null);
		// List 7 holds one placeholder row; the status page painted over it does the real work.
		SaveManager.fillMenuItems(lists[7], new String[]
		{ ResourceCache.getString(ResourceCache.TEXT_NONE) }, null, new int[]
		{ -1 });
		// Each save slot row leads to list 6, so picking a slot asks for confirmation;
		// descriptions are filled later by refreshSaveTimes.
		SaveManager.fillMenuItems(lists[9], new String[]
		{ "存档一", "存档二", "存档三" }, null, new int[]
		{ 6, 6, 6 });
		SaveManager.fillMenuItems(lists[10], new String[]
		{ "关闭", "较小", "较大" }, null, null);
		// Both the save and load rows open list 9; the confirm step reads this list's selected row
		// (0 save, 1 load) to decide which to do.
		SaveManager.fillMenuItems(lists[12], new String[]
		{ "存档", "读档" }, null, new int[]
		{ 9, 9 });

		menu = new Menu(lists, menuMeta);
		menu.padding = 2;
		// Hidden until onActiveChanged(true) is called.
		visible = false;
	}

	@Override
	public final void onActiveChanged(boolean visible)
	{
		if ( visible )
		{
			menu.reset();
			int size = game.players.size();
			// The party can shrink while the menu is closed, so each cursor is pulled back to the
			// last member; with an empty party it would become -1.
			if ( itemIndex >= size ) itemIndex = size - 1;
			if ( selectedIndex >= size ) selectedIndex = size - 1;
			if ( targetIndex >= size ) targetIndex = size - 1;
			// Must come before any list is built, since every cell index points into itemList or
			// itemPool.
			refreshItems();
			// Menu.reset clears the stack; this puts the main menu's remembered row back as its
			// saved index.
			menu.setSavedIndex(0, menu.getState(0, (byte) 1));
		}
		else
		{
			breadcrumb = null;
			// Drops the item vectors and cached sprites while hidden; loadSprite reloads them on
			// the next render.
			itemList.removeAllElements();
			itemPool.removeAllElements();
			ResourceCache.unloadSprite(ResourceCache.SPRITE_ARROWS);
			ResourceCache.unloadSprite(ResourceCache.SPRITE_TABS);
			ResourceCache.unloadSprite(ResourceCache.SPRITE_MONEY_DIGITS);
			ResourceCache.unloadSprite(ResourceCache.SPRITE_ARROWS);
			ResourceCache.unloadSprite(ResourceCache.SPRITE_STAT_ICONS);
			ResourceCache.unloadSprite(ResourceCache.SPRITE_STAT_NAMES);
			ResourceCache.unloadSprite(ResourceCache.SPRITE_COMPARE_ARROWS);
			ResourceCache.unloadSprite(ResourceCache.SPRITE_MENU_ICONS);
			ResourceCache.unloadSprite(ResourceCache.SPRITE_ITEM_ICONS);
			ResourceCache.unloadSprite(ResourceCache.SPRITE_UNEQUIP);
		}
		tick = 0;
	}

	private void refreshItems()
	{
		itemList.removeAllElements();
		// listActiveItems refills itemList; the loop below appends each hero's items to itemPool,
		// which is only emptied when the panel is hidden.
		ResourceCache.listActiveItems(null, itemList);
		for ( int i = 0; i < game.players.size(); ++i )
		{
			Hero hero = (Hero) game.players.elementAt(i);
			ResourceCache.collectItems(hero.itemIds, itemPool, new short[0]);
		}
	}

	private void refreshSaveTimes()
	{
		// Slots are numbered 1 to 3 in SaveManager but 0 to 2 in list 9; a slot counts as used
		// when its timestamp is positive, and only then are its description and value 3 set.
		for ( int i = 0; i < 3; ++i )
		{
			ItemEntry cell = (ItemEntry) lists[9].elementAt(i);
			if ( SaveManager.getTimestamp(i + 1) > 0L )
			{
				cell.description = SaveManager.getTimeLabel(i + 1);
				cell.setValue((byte) 3, 10);
			}
		}
	}

	/**
	 * Rebuilds list 1 with one row per equipment slot for the given hero; every row leads to list
	 * 4, which update fills with buildUseList when a slot is confirmed.
	 */
	private void buildEquipCells(Hero hero)
	{
		Vector cells = lists[1];
		cells.removeAllElements();
		for ( int i = 0; i < slotLabels.length; ++i )
		{
			ItemEntry cell = emptyCell;
			// An equipment id of 0 or less means the slot is empty; otherwise the row keeps the
			// item's position in itemList so that state 4 and beforeRenderItem can reach the item.
			if ( hero.equipment[i] > 0 )
			{
				int idx = findItemIndex(hero.equipment[i]);
				Item item = (Item) itemList.elementAt(idx);
				cell = new ItemEntry(item.name, item.description, 4);
				cell.setValue((byte) 0, ResourceCache.SPRITE_ITEM_ICONS);
				cell.setValue((byte) 1, item.params[0]);
				cell.setValue((byte) 4, ScreenRenderer.gradientColors[item.params[2]]);
				cell.index = idx;
			}
			cell.nextList = 4;
			cells.addElement(cell);
		}
	}

	/**
	 * Fills list 2 with the current tab's items and picks what confirming each row leads to: 5
	 * (party target list) for types up to 4 and type 6, -1 for other types, and -2 for equipment
	 * types 10 to 14, which update answers with a message. Example: type 3 gives 5, type 20 gives
	 * -1, type 12 gives -2.
	 */
	private void loadCategory(int category)
	{
		Vector cells = lists[2];
		collectItems(slotTypes[category], cells);
		for ( int i = 0; i < cells.size(); ++i )
		{
			ItemEntry cell = (ItemEntry) cells.elementAt(i);
			Item item = (Item) itemList.elementAt(cell.index);
			if ( item.count == item.useCount )
			{
				// The post-decrement keeps i on the element that slid into the removed position.
				cells.removeElementAt(i--);
			}
			else
			{
				if ( item.type > 4 && item.type != 6 )
				{
					cell.nextList = -1;
				}
				else
				{
					cell.nextList = 5;
				}
				if ( item.type >= 10 && item.type <= 14 )
				{
					cell.nextList = -2;
				}
				if ( item.type >= 10 && item.type <= 14 )
				{
					cell.setValue((byte) 4, ScreenRenderer.gradientColors[item.params[2]]);
				}
			}
		}
	}

	/**
	 * Fills cells from the hero's item ids and keeps only types in allowedTypes; each kept cell
	 * indexes itemPool, not itemList.
	 */
	private void filterItems(Hero hero, Vector cells, byte[] allowedTypes)
	{
		SaveManager.collectItemEntries(hero.itemIds, itemPool, cells, 5);
		for ( int i = 0; i < cells.size(); ++i )
		{
			ItemEntry cell = (ItemEntry) cells.elementAt(i);
			Item item = (Item) itemPool.elementAt(cell.index);
			boolean allowed = false;
			for ( int j = 0; j < allowedTypes.length; ++j )
			{
				if ( allowedTypes[j] == item.type )
				{
					allowed = true;
					// Needs params[2] of stat 5 (current value); a shortfall sets nextList -1,
					// which update state 3 answers with the stat-too-low message.
					if ( item.params[2] > hero.getStat(5, 0) )
					{
						cell.nextList = -1;
					}
					// A dead hero, or a type above 23, sets nextList -2, which update answers with
					// a cannot-use-now message; this overrides the -1 set just above.
					if ( hero.dead || item.type > 23 )
					{
						cell.nextList = -2;
					}
					break;
				}
			}
			if ( !allowed )
			{
				cells.removeElementAt(i--);
			}
		}
	}

	/**
	 * Linear search by item id that skips null slots (used-up items are nulled in update); it
	 * returns -1 when the id is absent.
	 */
	private int findItemIndex(int id)
	{
		for ( int i = 0; i < itemList.size(); ++i )
		{
			Item item = (Item) itemList.elementAt(i);
			if ( item != null && item.id == id )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clears cells, then adds one row per item whose type is in allowedIds and whose count is
	 * above useCount. Value 2 is the remaining amount, for example count 5 and useCount 2 give 3.
	 * The break stops a type listed twice from adding the same item twice.
	 */
	private void collectItems(short[] allowedIds, Vector cells)
	{
		cells.removeAllElements();
		for ( int i = 0; i < itemList.size(); ++i )
		{
			Item item = (Item) itemList.elementAt(i);
			if ( item == null || item.name == null )
				continue;
			if ( item.count == item.useCount )
				continue;
			for ( int j = 0; j < allowedIds.length; ++j )
			{
				if ( item.type == allowedIds[j] )
				{
					ItemEntry cell = new ItemEntry(item.name, item.description, -1);
					cell.index = i;
					cell.setValue((byte) 0, ResourceCache.SPRITE_ITEM_ICONS);
					cell.setValue((byte) 1, item.params[0]);
					cell.setValue((byte) 2, item.count - item.useCount);
					cells.addElement(cell);
					break;
				}
			}
		}
	}

	/**
	 * Fills list 4 with items for the chosen slot's type, keeping only items whose params[1] is 0
	 * (any level) or equals hero.level.
	 */
	private void buildUseList(Hero hero, int slotIdx)
	{
		Vector cells = lists[4];
		collectItems(categoryTypes[slotIdx], cells);
		for ( int i = 0; i < cells.size(); ++i )
		{
			ItemEntry cell = (ItemEntry) cells.elementAt(i);
			Item item = (Item) itemList.elementAt(cell.index);
			if ( item.params[1] != 0 && item.params[1] != hero.level || item.count == item.useCount )
			{
				cells.removeElementAt(i--);
			}
			else
			{
				cell.setValue((byte) 4, ScreenRenderer.gradientColors[item.params[2]]);
			}
		}
		// The unequip entry is always row 0, so in update state 4 a selected row v of 0 means
		// unequip and v > 0 means equip.
		cells.insertElementAt(defaultCell, 0);
	}

	/**
	 * True when every party position holds value or -1 (no member); for example {2, 2, -1} with
	 * value 2 gives true, and {2, 0, -1} gives false.
	 */
	private boolean onlyAllows(int value)
	{
		for ( int i = 0; i < 3; ++i )
		{
			if ( equipFlags[i] != value && equipFlags[i] != -1 )
			{
				return false;
			}
		}
		return true;
	}

	private boolean containsFlag(int value)
	{
		for ( int i = 0; i < 3; ++i )
		{
			if ( equipFlags[i] == value ) return true;
		}
		return false;
	}

	/**
	 * Fills list 5 with the heroes an item can target and returns a result code. Modes 0, 1 and 2
	 * list all, living or dead members and return 0. Mode 3 checks each hero for a skill item:
	 * params[1] must be 0 or the hero's template, params[3] must not be known yet, and params[2]
	 * is the level needed. enableAll sets whether listed rows lead to confirmation list 6 or to
	 * nothing (-1).
	 */
	private byte checkLearnable(int mode, Item item, boolean enableAll)
	{
		if ( GameScreen.checkIntegrity0() ) return 0;
		Vector cells = lists[5];
		cells.removeAllElements();
		int result = 0;
		for ( int i = 0; i < 3; ++i )
			equipFlags[i] = -1;

		for ( int i = 0; i < game.players.size(); ++i )
		{
			Hero hero = (Hero) game.players.elementAt(i);
			equipFlags[i] = 0;
			if ( mode == 0 || mode == 1 && !hero.dead || mode == 2 && hero.dead )
			{
				ItemEntry cell = new ItemEntry(hero.name, null, -1);
				cell.index = i;
				cell.nextList = enableAll ? 6 : -1;
				cells.addElement(cell);
				continue;
			}
			if ( mode != 3 ) continue;
			short[] effect = item.params;
			if ( effect[1] != 0 && effect[1] != hero.templateIndex )
				continue;
			if ( hero.indexOfItem(effect[3]) != -1 )
			{
				equipFlags[i] = 2;
				continue;
			}
			int level = hero.getStat(0, 0);
			if ( level >= effect[2] )
			{
				ItemEntry cell = new ItemEntry(hero.name, null, -1);
				cell.index = i;
				cell.nextList = 6;
				cells.addElement(cell);
				equipFlags[i] = 3;
			}
			else
			{
				equipFlags[i] = 1;
			}
		}
		// Mode 3 codes, in priority order: 1 someone can learn, 4 someone lacks the level, 2 all
		// eligible heroes already know it, 3 none. Example: flags {1, 2, -1} has no 3 but has a 1,
		// so the result is 4.
		if ( mode == 3 )
		{
			if ( containsFlag(3) )
				result = 1;
			else if ( containsFlag(1) )
				result = 4;
			else if ( onlyAllows(2) )
				result = 2;
			else
				result = 3;
		}
		return (byte) result;
	}

	/**
	 * Joins the mission records from last to first into one string, each starting with "# " and
	 * formatted by its count value, with "|" between records but not after the last one.
	 */
	private void buildBreadcrumb()
	{
		StringBuffer buf = new StringBuffer();
		Vector chain = game.missions;
		for ( int i = chain.size() - 1; i >= 0; --i )
		{
			SaveRecord m = (SaveRecord) chain.elementAt(i);
			buf.append("# ");
			switch ( m.count )
			{
				case 0:
					buf.append(ResourceCache.getString(ResourceCache.TEXT_MISSION_STATE));
					break;
				case 1:
					buf.append('(').append(m.text).append(')');
					break;
				case 2:
					buf.append('[').append(m.text).append(')');
					break;
			}
			if ( i > 0 )
			{
				buf.append("|");
			}
		}
		breadcrumb = buf.toString();
	}

	@Override
	public final void update()
	{
		// Input is ignored until any open dialog is finished.
		if ( !game.isDialogDone() ) return;
		boolean moved = false;
		// opr 2 is treated as confirming a row and opr 3 as backing out; index, state and v
		// describe the top level (list number and selected row).
		int opr = menu.handleInput();
		int index = menu.depth;
		int state = menu.getState(index, (byte) 0);
		int v = menu.getState(index, (byte) 1);
		ItemEntry cell = menu.getItem(menu.depth);
		Item item = null;
		switch ( state )
		{
			case 0:
				// Confirming a main-menu row first fills the list it opens, so the list has
				// content before Menu shows it.
				if ( opr == 2 )
				{
					switch ( v )
					{
						case 0:
							buildBreadcrumb();
							break;
						case 2:
							buildEquipCells((Hero) game.players.elementAt(selectedIndex));
							break;
						case 5:
							loadCategory(columnIndex);
							break;
						case 3:
							Vector<ItemEntry> cells = lists[3];
							filterItems((Hero) game.players.elementAt(targetIndex), cells, typesA);
							break;
						case 4:
							cells = lists[11];
							filterItems((Hero) game.players.elementAt(targetIndex), cells, typesB);
							break;
						case 7:
							menu.setSavedIndex(10, GameCanvas.volumeLevel);
							break;
					}
				}
				else if ( opr == 3 )
				{
					// Backing out of the main menu leaves the panel through switchView.
					game.switchView(4, 0);
				}
				break;
			case 10:
				if ( opr == 2 )
				{
					// Volume rows 0, 1 and 2 map to 0, 33 and 66; level 0 releases the player
					// instead of restarting the current track.
					MusicPlayer.setVolume(v * 33);
					GameCanvas.volumeLevel = v;
					if ( v > 0 )
					{
						MusicPlayer.play(game.soundName, game.soundVolume);
					}
					else
					{
						MusicPlayer.release();
					}
					menu.pendingSteps = 1;
				}
				break;
			case 9:
				if ( opr == 2 )
				{
					saveSlot = v + 1;
				}
				break;
			case 12:
				if ( opr == 2 )
				{
					refreshSaveTimes();
					// Puts the cursor on the slot in use; SaveManager numbers slots from 1, the
					// list from 0.
					menu.setSavedIndex(9, SaveManager.getCurrentSlot() - 1);
				}
				break;
			case 6:
				if ( opr == 2 )
				{
					// Row 0 of list 6 is confirm; any other row just backs out one level.
					if ( v == 0 )
					{
						// At depth 1, list 6 was opened straight from the main menu (the exit
						// entry), so confirming shuts the engine down.
						if ( menu.depth == 1 )
						{
							game.host.releaseEngine();
							break;
						}
						// Path item page (2), then target (5), then confirm (6): the item is used.
						// Types 1 and 3 hit every hero in list 5, type 6 teaches the skill in
						// params[3] to the chosen hero, and other types hit the chosen hero only.
						if ( menu.getState(menu.depth - 1, (byte) 0) == 5 )
						{
							state = menu.getState(menu.depth - 2, (byte) 0);
							ItemEntry source = menu.getItem(menu.depth - 2);
							if ( source != null && state == 2 )
							{
								boolean refresh = false;
								item = (Item) itemList.elementAt(source.index);
								if ( item.type == 1 || item.type == 3 )
								{
									for ( int i = 0; i < lists[5].size(); ++i )
									{
										cell = (ItemEntry) lists[5].elementAt(i);
										Hero hero = (Hero) game.players.elementAt(cell.index);
										hero.useItem(item);
									}
								}
								else if ( item.type == 6 )
								{
									cell = menu.getItem(menu.depth - 1);
									Hero hero = (Hero) game.players.elementAt(cell.index);
									game.equipToPlayer(hero.templateIndex, true, item.params[3]);
									game.showMessage(-1, 0, "(" + hero.name + ")领悟(" + item.name, null, false);
									refresh = true;
								}
								else
								{
									cell = menu.getItem(menu.depth - 1);
									Hero hero = (Hero) game.players.elementAt(cell.index);
									hero.useItem(item);
								}
								// One unit is taken off the stack. An emptied item is set to null
								// rather than removed, so that the itemList positions held by
								// other cells stay valid.
								ResourceCache.adjustItemStack(item.id, -1);
								if ( item.count <= 0 )
								{
									itemList.setElementAt(null, source.index);
								}
								if ( item.id == 101 )
								{
									game.noFight = true;
								}
								if ( refresh )
								{
									refreshItems();
								}
								loadCategory(columnIndex);
								// Returns the two levels opened on this path (target and confirm)
								// to the refreshed item list.
								menu.pendingSteps = 2;
							}
							break;
						}
						// Path save/load menu (12), then slot (9), then confirm (6): the selected
						// row of list 12 chooses save (0) or load (1), using saveSlot from state
						// 9.
						if ( menu.getState(menu.depth - 1, (byte) 0) == 9 )
						{
							state = menu.getState(menu.depth - 2, (byte) 1);
							String msg;
							if ( state == 0 )
							{
								msg = SaveManager.saveSlot(saveSlot, (DataOutputStream) null);
								if ( msg == null )
									game.showMessage(-1, 0, "存档成功", null, true);
								else
									game.showMessage(-1, 0, msg, null, true);
								// Saving returns the three levels opened on this path (12, 9 and
								// 6) back to the main menu; handleInput is called again straight
								// away.
								menu.pendingSteps = 3;
								menu.handleInput();
							}
							else if ( state == 1 )
							{
								msg = SaveManager.loadSlot(saveSlot, (DataInputStream) null);
								if ( msg != null )
								{
									game.showMessage(-1, 0, msg, null, true);
									game.queueArgs(new String[]
									{ "reset" }, false);
								}
							}
						}
					}
					else
					{
						menu.pendingSteps = 1;
					}
				}
				break;
			case 1:
				// Keys 4 and 5 cycle the hero with wrap-around (with three heroes, index 0 minus
				// one becomes 2). clearAll makes one press move exactly one step.
				if ( KeyState.isPressed(4) )
				{
					if ( --selectedIndex < 0 )
						selectedIndex = game.players.size() - 1;
					moved = true;
				}
				else if ( KeyState.isPressed(5) )
				{
					if ( ++selectedIndex >= game.players.size() )
						selectedIndex = 0;
					moved = true;
				}
				if ( moved )
				{
					KeyState.clearAll();
					buildEquipCells((Hero) game.players.elementAt(selectedIndex));
				}
				// The chosen slot is remembered in slotSelect because state 4 and paintCompare
				// read it after list 4 opens.
				if ( opr == 2 )
				{
					slotSelect = v;
					buildUseList((Hero) game.players.elementAt(selectedIndex), slotSelect);
				}
				break;
			case 2:
				if ( KeyState.isPressed(4) )
				{
					if ( --columnIndex < 0 )
					{
						columnIndex = slotTypes.length - 1;
					}
					moved = true;
				}
				else if ( KeyState.isPressed(5) )
				{
					if ( ++columnIndex >= slotTypes.length )
					{
						columnIndex = 0;
					}
					moved = true;
				}
				if ( moved )
				{
					KeyState.clearAll();
					// Changing tab resets the cursor to row 0, since the new tab's list can be
					// shorter.
					menu.setSavedIndex(state, 0);
					loadCategory(columnIndex);
				}
				if ( opr == 2 )
				{
					item = (Item) itemList.elementAt(cell.index);
					// Equipment types are not used from here; the method returns before tick is
					// advanced.
					if ( cell.nextList == -2 )
					{
						game.showMessage(-1, 0, "请在装备栏中穿戴", null, true);
						return;
					}
					byte rs = 0;
					// Odd item types (for example 1 and 3) mark the next level, matching the use
					// step that applies them to every listed hero.
					menu.setMarked(menu.depth + 1, item.type % 2 > 0);
					// Types 2 and 3 target dead heroes, type 6 is checked for learning, and the
					// rest target living heroes.
					if ( item.type == 2 || item.type == 3 )
					{
						checkLearnable(2, item, true);
					}
					else if ( item.type == 6 )
					{
						rs = checkLearnable(3, item, true);
					}
					else
					{
						checkLearnable(1, item, true);
					}
					// With no valid target the level is dropped at once; only type 6 sets rs, so
					// the other types back out with no message.
					if ( lists[5].size() < 1 )
					{
						menu.pendingSteps = 1;
						if ( rs == 2 )
						{
							game.showMessage(-1, 0, "所有人均已学习", null, true);
						}
						else if ( rs == 3 )
						{
							game.showMessage(-1, 0, "没有人能够学习", null, true);
						}
						else if ( rs == 4 )
						{
							game.showMessage(-1, 0, "没有达到等级要求", null, true);
						}
					}
				}
				break;
			case 3:
				if ( KeyState.isPressed(4) )
				{
					if ( --targetIndex < 0 )
						targetIndex = game.players.size() - 1;
					moved = true;
				}
				else if ( KeyState.isPressed(5) )
				{
					if ( ++targetIndex >= game.players.size() )
						targetIndex = 0;
					moved = true;
				}
				if ( moved )
				{
					KeyState.clearAll();
					menu.setSavedIndex(state, 0);
					Vector<ItemEntry> cells = lists[3];
					filterItems((Hero) game.players.elementAt(targetIndex), cells, typesA);
				}
				if ( opr == 2 )
				{
					// The nextList codes come from filterItems: -1 means the stat is too low, -2
					// means the hero is dead or the type is above 23.
					if ( cell.nextList == -1 )
					{
						game.showMessage(-1, 0, ResourceCache.getString(ResourceCache.TEXT_STAT_TOO_LOW), null, true);
						return;
					}
					if ( cell.nextList == -2 )
					{
						game.showMessage(-1, 0, "此时不能使用", null, true);
						return;
					}
					item = (Item) itemPool.elementAt(cell.index);
					menu.setMarked(menu.depth + 1, item.type % 2 > 0);
					// Type modulo 4 of 2 or 3 targets dead heroes: type 22 gives 2 (dead), type 21
					// gives 1 (living). Because enableAll is false, target rows have no next list
					// and state 5 performs the action.
					if ( item.type % 4 > 1 )
					{
						checkLearnable(2, item, false);
					}
					else
					{
						checkLearnable(1, item, false);
					}
					if ( lists[5].size() < 1 )
					{
						menu.pendingSteps = 1;
					}
				}
				break;
			case 4:
				Hero hero = (Hero) game.players.elementAt(selectedIndex);
				if ( opr == 2 )
				{
					// Row 0 is the unequip entry inserted by buildUseList; equipping needs
					// params[3] no higher than stat 0 (current level) of the hero.
					if ( v > 0 )
					{
						item = (Item) itemList.elementAt(cell.index);
						if ( item.params[3] > hero.getStat(0, 0) )
						{
							game.showMessage(-1, 0, "未达到装备等级", null, true);
							break;
						}
						hero.applySkill(item, true);
					}
					else if ( hero.equipment[slotSelect] > 0 )
					{
						hero.applySkill(ResourceCache.getItem(hero.equipment[slotSelect]), false);
					}
					// Rebuilt after any change, or on backing out, so list 1 shows the current
					// equipment.
					buildEquipCells(hero);
					menu.pendingSteps = 1;
				}
				if ( opr == 3 )
				{
					buildEquipCells(hero);
				}
				break;
			case 5:
				if ( opr == 2 )
				{
					state = menu.getState(menu.depth - 1, (byte) 0);
					cell = menu.getItem(menu.depth - 1);
					// Only for targets opened from list 3: targets from list 2 lead on to list 6
					// and are handled there. params[2] is taken from stat 5 of the hero at
					// targetIndex, then the effects are applied by each target to that hero.
					if ( cell != null && state != 2 )
					{
						item = (Item) itemPool.elementAt(cell.index);
						Hero usedOn = (Hero) game.players.elementAt(targetIndex);
						usedOn.setStat(5, 0, -item.params[2], false);
						if ( item.type % 2 > 0 )
						{
							for ( int i = 0; i < lists[5].size(); ++i )
							{
								cell = (ItemEntry) lists[5].elementAt(i);
								Hero hero2 = (Hero) game.players.elementAt(cell.index);
								hero2.applyItemEffects(usedOn, item);
							}
						}
						else
						{
							cell = menu.getItem(menu.depth);
							Hero hero2 = (Hero) game.players.elementAt(cell.index);
							hero2.applyItemEffects(usedOn, item);
						}
						// Refiltered because the stat-5 cost may now lock some rows (nextList -1).
						filterItems(usedOn, lists[3], typesA);
						menu.pendingSteps = 1;
					}
				}
				break;
			case 11:
				if ( KeyState.isPressed(4) )
				{
					if ( --targetIndex < 0 )
						targetIndex = game.players.size() - 1;
					moved = true;
				}
				else if ( KeyState.isPressed(5) )
				{
					if ( ++targetIndex >= game.players.size() )
						targetIndex = 0;
					moved = true;
				}
				if ( moved )
				{
					KeyState.clearAll();
					menu.setSavedIndex(state, 0);
					Vector<ItemEntry> cells = lists[11];
					filterItems((Hero) game.players.elementAt(targetIndex), cells, typesB);
				}
				if ( opr == 2 )
				{
					// List 11 lets the player browse only; confirming any row gives the cannot-use
					// message.
					game.showMessage(-1, 0, "无法使用", null, true);
				}
				break;
			case 7:
				if ( KeyState.isPressed(4) )
				{
					if ( --itemIndex < 0 ) itemIndex = game.players.size() - 1;
					KeyState.clearAll();
				}
				else if ( KeyState.isPressed(5) )
				{
					if ( ++itemIndex >= game.players.size() ) itemIndex = 0;
					KeyState.clearAll();
				}
				break;
			case 8:
				// Scroll timing: a press with scrollTimer 0 sets it to 3, the increment below
				// makes 4, and paintScrollBar moves one row and sets it to 1. The next update sees
				// a nonzero timer and resets to 0, so holding a key scrolls one row every second
				// update.
				if ( KeyState.isPressed(2) && scrollTimer == 0 )
				{
					scrollDir = 1;
					scrollTimer = 3;
				}
				else if ( KeyState.isPressed(3) && scrollTimer == 0 )
				{
					scrollDir = -1;
					scrollTimer = 3;
				}
				else
				{
					scrollDir = 0;
				}
				if ( scrollDir != 0 )
				{
					scrollTimer++;
					scrollHold = 2;
				}
				else
				{
					scrollTimer = 0;
				}
				if ( opr == 2 )
				{
					menu.pendingSteps = 1;
				}
		}
		// Drives every animation here (frame wobble, arrow bob, compare-arrow blink).
		tick++;
	}

	@Override
	public final void render(Graphics g)
	{
		// The tick % 52 offset is passed to the translated frame drawing; menu.render then calls
		// back into the overlay and row hooks below.
		ScreenRenderer.beginTranslated(g, tick % 52, true);
		g.setClip(0, 0, Constants.viewWidth, Constants.viewHeight);
		ScreenRenderer.drawPillFrame(g, -1, -1, Constants.viewWidth + 2, Constants.viewHeight + 2, 0);
		menu.render(this, g);
		ScreenRenderer.endTranslated(g);
		ScreenRenderer.drawBottomBar(g, Constants.screenHeight);
	}

	@Override
	public final boolean renderOverlay(Graphics g, int depth)
	{
		int state = menu.getState(depth, (byte) 0);
		// Both settings are reset on every call, so only the main list (state 0) gets highlight
		// colour 1.
		menu.repeatEnabled = false;
		menu.highlightColor = 0;
		// Returns true only for states 7 and 8 and false otherwise; states 1 and 2 fall through to
		// the final false.
		switch ( state )
		{
			case 0:
				menu.highlightColor = 1;
				paintList(g);
				break;
			case 1:
				paintEquipPage(g);
				break;
			case 2:
				paintItemPage(g);
				break;
			case 3:
			case 11:
				paintSkillPage(g);
				return false;
			case 7:
				paintStatusPage(g);
				return true;
			case 4:
				paintCompare(g, depth);
				return false;
			case 8:
				paintScrollBar(g);
				return true;
			default:
				return false;
		}
		return false;
	}

	private void paintScrollBar(Graphics g)
	{
		int right;
		int boundHeight;
		// trackH is the scroll track height, and visibleRows is how many text rows fit in it.
		int space = (Constants.viewHeight - 6) / Constants.lineHeight;
		int top = menu.paddingY + 1;
		int textWidth = Constants.viewWidth - 10 - menu.paddingX * 2;
		int trackH = Constants.viewHeight - top - menu.paddingY * 2;
		right = 10 + textWidth + 2;
		int visibleRows = trackH / Constants.lineHeight;
		int sepPos = 0;
		scrollHold = 1;
		int count;
		boolean display = scrollHold == 1;
		if ( display )
		{
			ScreenRenderer.drawPillFrame(g, 3, 3, Constants.viewWidth - 6, Constants.viewHeight - 6, 0);
			// drawWrappedText gets -scrollOffset as the first row to draw and returns the total
			// wrapped row count.
			count = ScreenRenderer.drawWrappedText(breadcrumb, textWidth - 4, -scrollOffset, space, g, 10, top + sepPos, Constants.SHADOW_TEXT);
		}
		else
			count = ScreenRenderer.drawWrappedText(breadcrumb, textWidth - 4, 99, space, g, 10, top + sepPos, Constants.SHADOW_TEXT);
		if ( scrollTimer > 3 )
		{
			scrollOffset += scrollDir;
			// Clamps scrollOffset to [visibleRows - count, 0]; with 20 rows of text and 12 visible
			// it stays between -8 and 0.
			if ( scrollOffset < visibleRows - count ) scrollOffset = visibleRows - count;
			if ( scrollOffset > 0 ) scrollOffset = 0;
			scrollTimer = 1;
		}
		if ( display )
		{
			g.setColor(6710886);
			g.fillRect(right - 5, 6, 3, trackH);
			g.setColor(11184810);
			// The thumb is scaled from rows to pixels. With trackH 200, count 20, 12 visible rows
			// and offset -8, the thumb starts at 80 and is 120 tall. A gap under 2 px at the
			// bottom is closed so rounding never leaves the thumb short.
			int offset = -scrollOffset * trackH / count;
			boundHeight = visibleRows * trackH / count;
			if ( Math.abs(offset + boundHeight - trackH) < 2 ) boundHeight = trackH - offset;
			if ( boundHeight > trackH ) boundHeight = trackH;
			g.fillRect(right - 5, 6 + offset, 3, boundHeight);
		}
		if ( scrollHold > 0 )
			scrollHold--;
		ScreenRenderer.drawFrameStyledAlt(g, 0, 0, Constants.viewWidth, Constants.viewHeight, 0);
	}

	private void paintItemPage(Graphics g)
	{
		menu.setTextOffset(60);
		ScreenRenderer.drawPillFrame(g, 0, 0, Constants.viewWidth, 52, 0);
		ScreenRenderer.drawPillFrame(g, 0, 54, Constants.viewWidth, Constants.viewHeight - 54, 3);
		ScreenRenderer.drawFrameStyledAlt(g, 0, 52, Constants.viewWidth, Constants.viewHeight - 53, 0);
		ScreenRenderer.fillRectColor(g, 8, 60, Constants.viewWidth - 17, Constants.viewHeight - 60 - 12, 15129228);
		Sprite sp = ResourceCache.loadSprite(ResourceCache.SPRITE_TABS);
		sp.draw(g, 10, 7);
		// The tab strip has four equal frames (cw = width / 4); the cursor sprite is centred in
		// the tab, and tabs are 39 px apart from x = 10.
		int cw = sp.width / 4;
		int ch = sp.height;
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_TAB_CURSOR);
		int ox = (cw - sp.width) / 2 + 1;
		int oy = (ch - sp.height) / 2;
		for ( int i = 0; i < slotTypes.length; ++i )
		{
			int x = 10 + i * 39;
			if ( i == columnIndex )
			{
				sp.drawFrame(g, i, x + ox, 7 + oy);
			}
		}
		ScreenRenderer.drawFrameStyledAlt(g, 0, 0, Constants.viewWidth, 52, 1);
		g.setColor(9009714);
		g.drawLine(7, menu.bottomY + 2, Constants.viewWidth - 10, menu.bottomY + 2);
		g.drawLine(7, menu.bottomY + 3, Constants.viewWidth - 10, menu.bottomY + 3);
	}

	private void paintSkillPage(Graphics g)
	{
		menu.setTextOffset(74);
		ScreenRenderer.drawPillFrame(g, 0, 0, Constants.viewWidth, Constants.viewHeight, 3);
		ScreenRenderer.fillRectColor(g, 76, 7, 91, 63, 15129228);
		ScreenRenderer.fillRectColor(g, 8, 76, Constants.viewWidth - 17, Constants.viewHeight - 76 - 8, 15129228);
		Hero hero = (Hero) game.players.elementAt(targetIndex);
		// Portrait sprites are numbered 3000 + template index + 20, the same as in the other
		// pages.
		Sprite sp = ResourceCache.loadSprite(3000 + hero.templateIndex + 20);
		sp.draw(g, 13, 16);
		g.setColor(ScreenRenderer.highlightColor);
		ScreenRenderer.drawStringShadowed(g, hero.name, 84, 15, Constants.SHADOW_TEXT);
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_BAR_LABELS);
		sp.drawFrame(g, 0, 90, 44);
		sp.drawFrame(g, 1, 90, 61);
		ScreenRenderer.drawBarGradient(hero, true, g, 98, 46, iconCode, iconScale);
		ScreenRenderer.drawBarGradient(hero, false, g, 98, 63, iconCode, iconScale);
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_SMALL_DIGITS);
		ScreenRenderer.drawStatNumbers(hero, true, false, g, sp, 114, 35);
		ScreenRenderer.drawStatNumbers(hero, false, false, g, sp, 114, 52);
		g.setColor(9009714);
		g.drawLine(7, menu.bottomY + 2, Constants.viewWidth - 10, menu.bottomY + 2);
		g.drawLine(7, menu.bottomY + 3, Constants.viewWidth - 10, menu.bottomY + 3);
		ScreenRenderer.drawFrameStyledAlt(g, 0, 0, Constants.viewWidth, Constants.viewHeight, 0);
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_ARROWS);
		// tick / 3 % 3 cycles 0, 1, 2, pushing the left and right arrows outward to make them bob.
		int ox = tick / 3 % 3;
		sp.drawFrame(g, 0, 6 - ox, 35);
		sp.drawFrame(g, 1, 66 + ox, 35);
	}

	private void paintStatusPage(Graphics g)
	{
		ScreenRenderer.drawPillFrame(g, 0, 0, Constants.viewWidth, Constants.viewHeight, 3);
		ScreenRenderer.fillRectColor(g, 76, 7, 91, 63, 15129228);
		ScreenRenderer.fillRectColor(g, 8, 76, Constants.viewWidth - 17, Constants.viewHeight - 76 - 8, 15129228);
		// Shows the hero chosen by itemIndex (state 7); the first two rows draw drawStatNumbers
		// pairs, and later rows draw stat 3 of layout's stat id.
		Hero hero = (Hero) game.players.elementAt(itemIndex);
		Sprite sp = ResourceCache.loadSprite(3000 + hero.templateIndex + 20);
		sp.draw(g, 13, 16);
		g.setColor(ScreenRenderer.highlightColor);
		ScreenRenderer.drawStringShadowed(g, hero.name, 84, 15, Constants.SHADOW_TEXT);
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_MONEY_DIGITS);
		Sprite sp2 = ResourceCache.loadSprite(ResourceCache.SPRITE_LEVEL_HP_LABELS);
		sp2.drawFrame(g, 0, 84, 39);
		sp2.drawFrame(g, 1, 84, 53);
		ScreenRenderer.drawNumberWithTile(hero.getStat(0, 0), 0, sp, g, 114, 43);
		ScreenRenderer.drawNumberWithTile(hero.getStat(1, 0) - hero.getStat(1, 4), 0, sp, g, 114, 57);
		sp2 = ResourceCache.loadSprite(ResourceCache.SPRITE_STAT_ICONS);
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_SMALL_DIGITS);
		Sprite sp3 = ResourceCache.loadSprite(ResourceCache.SPRITE_STAT_NAMES);
		int size = layout.length / 2;
		int y = 83;
		for ( int i = 0; i < size; ++i )
		{
			sp2.drawFrame(g, i, 14, y + 2);
			sp3.drawFrame(g, i, 38, y);
			if ( i < 2 )
				ScreenRenderer.drawStatNumbers(hero, i == 0, false, g, sp, 96, y + 5);
			else
				ScreenRenderer.drawNumberWithTile(hero.getStat(layout[i * 2], 3), 0, sp, g, 96, y + 5);
			y += 20;
		}
		ScreenRenderer.drawFrameStyledAlt(g, 0, 0, Constants.viewWidth, Constants.viewHeight, 0);
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_ARROWS);
		int ox = tick / 3 % 3;
		sp.drawFrame(g, 0, 6 - ox, 35);
		sp.drawFrame(g, 1, 66 + ox, 35);
	}

	/**
	 * Draws the equipment page, then an arrow for each stat comparing the equipped item with the
	 * highlighted candidate in list 4. The unequip row has index -1, so every candidate stat
	 * counts as 0 and each nonzero current stat shows as a drop.
	 */
	private void paintCompare(Graphics g, int depth)
	{
		int i;
		paintEquipPage(g);
		Hero hero = (Hero) game.players.elementAt(selectedIndex);
		Item item = ResourceCache.getItem(hero.equipment[slotSelect]);
		for ( i = 0; i < statCurrent.length; ++i )
			statCurrent[i] = 0;
		if ( item != null && item.params != null )
		{
			short[] effect = item.params;
			// Item params from position 4 form triples: the first entry is the stat id and the
			// third is its value.
			for ( i = 4; i < effect.length; i += 3 )
			statCurrent[effect[i]] = effect[i + 2];
		}
		ItemEntry cell = menu.getItem(depth);
		if ( cell == null ) return;
		if ( cell.index > -1 )
			item = (Item) itemList.elementAt(cell.index);
		else
			item = null;
		for ( i = 0; i < statCompare.length; ++i )
			statCompare[i] = 0;
		if ( item != null && item.params != null )
		{
			short[] effect = item.params;
			for ( i = 4; i < effect.length; i += 3 )
			statCompare[effect[i]] = effect[i + 2];
		}
		int page = layout.length / 2;
		int x = 117;
		int y = 7;
		int color = 0;
		Sprite sp = ResourceCache.loadSprite(ResourceCache.SPRITE_COMPARE_ARROWS);
		for ( i = 0; i < page; ++i )
		{
			color = 0;
			int stat = layout[i * 2];
			// Frame 1 when the equipped value is higher (a loss), frame 0 when lower (a gain), and
			// 2 when equal, which is not drawn. Cells sit in two columns at x 117 and 159, with
			// rows 20 px apart.
			if ( statCurrent[stat] == statCompare[stat] ) color = 2;
			if ( statCurrent[stat] > statCompare[stat] ) color = 1;
			if ( color < 2 )
			sp.drawFrame(g, color, x, y + 4 + tick / 4 % 2);
			if ( i % 2 == 1 )
			{
				y += 20;
				x = 117;
			}
			else
			{
				x += 42;
			}
		}
	}

	private void paintEquipPage(Graphics g)
	{
		menu.setTextOffset(74);
		ScreenRenderer.drawPillFrame(g, 0, 0, Constants.viewWidth, Constants.viewHeight, 3);
		ScreenRenderer.fillRectColor(g, 76, 7, 91, 63, 15129228);
		ScreenRenderer.fillRectColor(g, 8, 76, Constants.viewWidth - 17, Constants.viewHeight - 76 - 8, 15129228);
		Hero hero = (Hero) game.players.elementAt(selectedIndex);
		Sprite sp = ResourceCache.loadSprite(3000 + hero.templateIndex + 20);
		sp.draw(g, 13, 16);
		Sprite sp2 = ResourceCache.loadSprite(ResourceCache.SPRITE_STAT_ICONS);
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_SMALL_DIGITS);
		int size = layout.length / 2;
		int y = 7;
		// Two columns at x 80 and 124, moving down 20 px after each odd index, so the six stats
		// fill three rows.
		for ( int x, i = 0; i < size; ++i )
		{
			if ( i % 2 == 0 )
				x = 80;
			else
				x = 124;
			sp2.drawFrame(g, i, x, y);
			ScreenRenderer.drawNumberWithTile(hero.getStat(layout[i * 2], 3), 0, sp, g, x + 18, y + 5);
			if ( i % 2 == 1 )
			{
				y += 20;
			}
		}
		g.setColor(9009714);
		g.drawLine(7, menu.bottomY + 2, Constants.viewWidth - 10, menu.bottomY + 2);
		g.drawLine(7, menu.bottomY + 3, Constants.viewWidth - 10, menu.bottomY + 3);
		ScreenRenderer.drawFrameStyledAlt(g, 0, 0, Constants.viewWidth, Constants.viewHeight, 0);
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_ARROWS);
		int ox = tick / 3 % 3;
		sp.drawFrame(g, 0, 6 - ox, 35);
		sp.drawFrame(g, 1, 66 + ox, 35);
	}

	private void paintList(Graphics g)
	{
		ScreenRenderer.drawPillFrame(g, 0, 0, Constants.viewWidth - 42, Constants.viewHeight - 2, 0);
		ScreenRenderer.drawFrameStyledAlt(g, 0, 0, Constants.viewWidth - 42, Constants.viewHeight, 0);
		for ( int i = 0; i < game.players.size(); ++i )
		{
			Hero hero = (Hero) game.players.elementAt(i);
			// Each hero gets a third of the screen height, and separators are drawn only under the
			// first two.
			int space = (Constants.screenHeight - 8) / 3;
			int y = i * space + 6;
			Sprite sp = ResourceCache.loadSprite(3000 + hero.templateIndex + 20);
			sp.drawFrame(g, 0, 7, y + 9);
			sp = ResourceCache.loadSprite(ResourceCache.SPRITE_PORTRAIT_FRAME);
			sp.drawFrame(g, 0, 61, y + 4);
			Sprite spIC = ResourceCache.loadSprite(ResourceCache.SPRITE_LEVEL_HP_LABELS);
			spIC.drawFrame(g, 0, 63, y - 2);
			spIC.drawFrame(g, 1, 63, y + 10);
			Sprite spNumber = ResourceCache.loadSprite(ResourceCache.SPRITE_MONEY_DIGITS);
			ScreenRenderer.drawNumberWithTile(hero.getStat(0, 0), 0, spNumber, g, 95, y + 1);
			ScreenRenderer.drawNumberWithTile(hero.getStat(1, 0) - hero.getStat(1, 4), 0, spNumber, g, 95, y + 13);
			Sprite spBar = ResourceCache.loadSprite(ResourceCache.SPRITE_BAR_LABELS);
			spBar.drawFrame(g, 0, 75, y + 33);
			spBar.drawFrame(g, 1, 75, y + 50);
			Sprite spText = ResourceCache.loadSprite(ResourceCache.SPRITE_SMALL_DIGITS);
			ScreenRenderer.drawStatNumbers(hero, true, false, g, spText, 88, y + 24);
			ScreenRenderer.drawStatNumbers(hero, false, false, g, spText, 88, y + 41);
			ScreenRenderer.drawBarGradient(hero, true, g, 83, y + 35, iconCode, iconScale);
			ScreenRenderer.drawBarGradient(hero, false, g, 83, y + 52, iconCode, iconScale);
			if ( i < 2 )
			{
				g.setColor(9009714);
				g.drawLine(2, y + space - 4, Constants.viewWidth - 46, y + space - 4);
			}
		}
		Sprite sp = ResourceCache.loadSprite(ResourceCache.SPRITE_MONEY_PANEL);
		sp.draw(g, Constants.viewWidth - 42, Constants.viewHeight - 38);
		sp = ResourceCache.loadSprite(ResourceCache.SPRITE_MONEY_DIGITS);
		// Money is drawn at the bottom right of the side panel, with the numeric argument 2 where
		// the other calls pass 0.
		ScreenRenderer.drawNumberWithTile(game.money, 2, sp, g, Constants.viewWidth - 5, Constants.viewHeight - 14);
	}

	/**
	 * Draws rows for lists 0 (icon frames) and 1 (slot label, then the equipped item's icon and
	 * name in its grade colour) and returns true for them; false leaves other lists to Menu.
	 */
	@Override
	public final boolean beforeRenderItem(Graphics g, int depth, ItemEntry cell, int index, int x, int y)
	{
		int state = menu.getState(depth, (byte) 0);
		int pos = menu.getState(depth, (byte) 1);
		Sprite sp = null;
		switch ( state )
		{
			case 0:
				byte ch = slotOrder[index];
				if ( index == pos )
					ResourceCache.loadSprite(ResourceCache.SPRITE_MENU_ICONS).drawFrame(g, ch + slotOrder.length, x - 1, y + 1);
				else
					ResourceCache.loadSprite(ResourceCache.SPRITE_MENU_ICONS).drawFrame(g, ch, x - 1, y + 1);
				return true;
			case 1:
				ScreenRenderer.drawWrappedText(slotLabels[index], 0, 0, 1, g, x, y, Constants.SHADOW_TEXT);
				if ( !cell.name.equals(emptyCell.name) )
				{
					Item item = (Item) itemList.elementAt(cell.index);
					sp = ResourceCache.loadSprite(ResourceCache.SPRITE_ITEM_ICONS);
					int dx = sp.width + Constants.WIDE_CHAR_WIDTH * 2 + 6;
					g.setColor(ScreenRenderer.gradientColors[item.params[2]]);
					ScreenRenderer.drawStringShadowed(g, item.name, x + dx, y, Constants.SHADOW_TEXT);
					sp.drawFrame(g, item.params[0], x + dx - sp.width, y + 1);
				}
				return true;
		}
		return false;
	}

	@Override
	public final void afterRenderItem(Graphics g, int depth, ItemEntry cell, int x, int y)
	{
		int state = menu.getState(depth, (byte) 0);
		switch ( state )
		{
			case 5:
				Hero hero = (Hero) game.players.elementAt(cell.index);
				Sprite sp = ResourceCache.loadSprite(ResourceCache.SPRITE_BAR_LABELS);
				// Rows of list 5 get both bars after three wide characters of name, with their
				// labels 8 px apart.
				x += Constants.WIDE_CHAR_WIDTH * 3;
				sp.drawFrame(g, 0, x, y + 1);
				sp.drawFrame(g, 1, x, y + 9);
				ScreenRenderer.drawBarGradient(hero, true, g, x + 8, y + 3, iconCode, iconScale);
				ScreenRenderer.drawBarGradient(hero, false, g, x + 8, y + 11, iconCode, iconScale);
				return;
		}
	}

	/**
	 * Chooses which stacked levels stay visible under the top one, and sets the row height as it
	 * goes (18 for the main menu). Examples: under an item-use confirm (6) lists 2 and 5 stay,
	 * under 5 lists 2 or 3 stay, and the main list stays under 9, 10 and 12. The top level is
	 * always shown.
	 */
	@Override
	public final boolean isLevelShown(int level)
	{
		int topList = menu.getState(menu.depth, (byte) 0);
		int list = menu.getState(level, (byte) 0);
		if ( list == 0 )
			menu.lineHeight = 18;
		else
			menu.lineHeight = Constants.lineHeight;
		if ( list == 0 && topList == 6 )
		{
			// The main list shows behind a confirmation only when that confirmation was opened
			// directly from it or from the slot list.
			int upper = menu.getState(menu.depth - 1, (byte) 0);
			if ( upper != 0 && upper != 9 ) return false;
			return true;
		}
		if ( topList == 6 && (list == 5 || list == 2) )
		{
			return true;
		}
		if ( topList == 12 && list == 0 )
		{
			return true;
		}
		if ( (list == 2 || list == 3) && topList == 5 )
		{
			return true;
		}
		if ( list == 0 && (topList == 9 || topList == 10) )
		{
			return true;
		}
		if ( level == menu.depth ) return true;
		return false;
	}
}
