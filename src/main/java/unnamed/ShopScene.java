/*
 * Runs the shop screen, where goods are bought or sold through a Menu holding the goods list and
 * two short confirmation lists. On activation, goods is filled with Item objects and listItems
 * with matching ItemEntry rows whose index points back into goods. buyMode picks between the
 * shop's itemIds and the rows gathered by loadRows. update turns menu actions into money and stack
 * changes, while the render hooks draw the panel, prices, money and descriptions around the Menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScene extends Screen
{
    /**
     * Chooses between buying from itemIds and selling from loaded rows; it is read when the scene
     * becomes active.
     */
    public boolean buyMode;
    /**
     * Set to 1 here; it multiplies both the buy price shown and the amount deducted.
     */
    public int quantity;
    /**
     * Items offered in buy mode; must be set before the scene is activated.
     */
    public int[] itemIds;
    public Vector listItems;
    private Vector buyItems;
    private Vector sellItems;
    private Vector goods;
    private int footerTop;
    private int descTop;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int detailHeight;
    private int panelHeight;
    private int listRows;
    private Menu layout;
    private short[] rowIds;
    private int frame;

    public ShopScene(final GameScreen g)
    {
        super(g);
        buyMode = true;
        quantity = 1;
        listItems = new Vector();
        buyItems = new Vector();
        sellItems = new Vector();
        panelX = 0;
        panelY = 0;
        panelWidth = Constants.viewWidth;
        panelHeight = Constants.viewHeight;
        rowIds = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };
        // Divides the screen into list, description and footer areas. With viewHeight 320 and
        // lineHeight 16: footerTop 260, descTop 218, detailHeight 112, and listRows (320-112)/16 =
        // 13.
        footerTop = Constants.viewHeight - 60;
        descTop = footerTop - 2 * Constants.lineHeight - 10;
        detailHeight = Constants.viewHeight - descTop + 10;
        listRows = (Constants.viewHeight - detailHeight) / Constants.lineHeight;
        // Three lists: the goods list sized to listRows, and the two-entry buy and sell
        // confirmation lists.
        layout = new Menu(new Vector[] { listItems, buyItems, sellItems }, new int[][] { { panelWidth - 16, listRows, 2, 1, 0, panelX + 10, panelY + 8, 13 }, { 51, 2, 0, 0, 1, -1, -1, 21 }, { 51, 2, 0, 0, 1, -1, -1, 21 } });
        SaveManager.fillMenuItems(buyItems, new String[] { "\u8d2d\u4e70", "\u53d6\u6d88" }, null, null);
        SaveManager.fillMenuItems(sellItems, new String[] { "\u5356\u51fa", "\u53d6\u6d88" }, null, null);
        layout.padding = 5;
    }

    public final void onActiveChanged(final boolean isActive)
    {
        if (isActive)
        {
            // Goods are rebuilt each time the scene is entered, so prices and counts reflect
            // current data.
            layout.reset();
            goods = new Vector();
            if (buyMode)
            {
                fillGoods();
            }
            else
            {
                loadRows();
            }
            layout.setSavedIndex(0, 0);
        }
        else
        {
            goods = null;
            // Leaving drops the goods and frees the money icon, which renderOverlay loads on each
            // draw.
            ResourceCache.unloadSprite(ResourceCache.MONEY_ICON);
        }
    }

    private void fillGoods()
    {
        goods.removeAllElements();
        listItems.removeAllElements();
        for (int i = 0; i < itemIds.length; ++i)
        {
            final Item item = ResourceCache.getItem(itemIds[i]);
            goods.addElement(item);
            final ItemEntry t = new ItemEntry(item.name, item.description, 1);
            t.index = i;
            // Slot 0 holds the icon sheet, 1 the item's first parameter, and 2 the count held
            // (count minus useCount). For types 10 to 14, slot 4 holds a colour from
            // gradientColors picked by params[2].
            t.setValue((byte) 0, ResourceCache.SPRITE_ITEM_ICONS);
            t.setValue((byte) 1, item.params[0]);
            t.setValue((byte) 2, item.count - item.useCount);
            if ((item.type >= 10) && (item.type <= 14))
            {
                t.setValue((byte) 4, ScreenRenderer.gradientColors[item.params[2]]);
            }
            listItems.addElement(t);
        }
    }

    private void loadRows()
    {
        // Sell mode refills goods and listItems from rowIds through the resource and save helpers.
        ResourceCache.listActiveItems(rowIds, goods);
        SaveManager.collectUnitEntries(rowIds, goods, listItems, 2);
    }

    public final void update()
    {
        ++frame;
        // Input is only handled once any showing dialog is done.
        if (game.isDialogDone())
        {
            final int action = layout.handleInput();
            final int depth = layout.depth;
            final int sel = layout.getState(depth, (byte) 0);
            final int choice = layout.getState(depth, (byte) 1);
            Item item = null;
            // The item under the goods-list cursor, resolved through its entry index into goods
            // and used by both branches below.
            if (layout.getItem(0) != null)
            {
                item = (Item) goods.elementAt(layout.getItem(0).index);
            }
            // sel is 0 for the goods list and 1 or 2 for the confirmation lists.
            switch (sel)
            {
                case 1:
                case 2:
                    if (action == 2)
                    {
                        // choice 0 is the first entry of the confirmation list; both entries end
                        // by setting pendingSteps to 1.
                        if (choice == 0)
                        {
                            if (buyMode && (item != null))
                            {
                                // Buying deducts price times quantity and adds one to the stack.
                                game.money -= item.price * quantity;
                                ResourceCache.adjustItemStack(item.id, 1);
                            }
                            else if (item != null)
                            {
                                // items sell for 60% of their price
                                final int sp = item.price * 60 / 100;
                                // Sale proceeds go through spendMoney. With price 25 the amount is
                                // 25*60/100 = 15, since integer division drops fractions.
                                game.spendMoney(sp, true, true);
                                ResourceCache.adjustItemStack(item.id, -1);
                                // Rows are rebuilt so the sold item's new count shows at once.
                                loadRows();
                            }
                        }
                        layout.pendingSteps = 1;
                    }
                    break;
                case 0:
                    if ((action == 2) && buyMode && (item != null))
                    {
                        // A shortfall in money, or a stack already at 99 or more, shows a message
                        // and sets pendingSteps to 1.
                        if (game.money < item.price * quantity)
                        {
                            layout.pendingSteps = 1;
                            game.showMessage(-1, 0, "\u4f59\u989d\u4e0d\u8db3", null, true);
                        }
                        else if ((item != null) && (item.count >= 99))
                        {
                            layout.pendingSteps = 1;
                            game.showMessage(-1, 0, ResourceCache.getString(ResourceCache.STR_STACK_FULL), null, true);
                        }
                    }
                    if (action == 3)
                    {
                        // action 3 on the goods list switches to view 4.
                        game.switchView(4, 0);
                    }
                    break;
            }
        }
    }

    public final void render(final Graphics g)
    {
        // frame % 52 passes a phase that cycles from 0 to 51.
        ScreenRenderer.beginTranslated(g, frame % 52, true);
        g.setClip(0, 0, Constants.viewWidth, Constants.viewHeight);
        layout.render(this, g);
        ScreenRenderer.endTranslated(g);
        ScreenRenderer.drawBottomBar(g, Constants.screenHeight);
    }

    public final boolean renderOverlay(final Graphics g, final int depth)
    {
        final int sel = layout.getState(depth, (byte) 0);
        // Nothing is drawn while a confirmation list is active at this depth; every path returns
        // false.
        if (sel > 0)
        {
            return false;
        }
        final ItemEntry t = layout.getItem(depth);
        Item item = null;
        if (t != null)
        {
            item = (Item) goods.elementAt(t.index);
        }
        int y = descTop - 4;
        final int ox = layout.originX;
        int y2 = footerTop - 2;
        final int x = panelX - 4;
        final int x2 = panelWidth + 12;
        ScreenRenderer.drawPillFrame(g, panelX, panelY, panelWidth, panelHeight, 0);
        final Sprite sp = ResourceCache.loadSprite(ResourceCache.MONEY_ICON);
        if (item != null)
        {
            g.setColor(9009714);
            g.drawLine(x, y, x2, y);
            g.drawLine(x, y2, x2, y2);
            String priceLabel;
            int price;
            // Buy shows the total for quantity; sell shows the same 60% amount that update pays
            // out.
            if (buyMode)
            {
                priceLabel = ResourceCache.getString(ResourceCache.STR_BUY_PRICE);
                price = item.price * quantity;
            }
            else
            {
                priceLabel = ResourceCache.getString(ResourceCache.STR_SELL_PRICE);
                price = item.price * 60 / 100;
            }
            ScreenRenderer.drawWrappedText(priceLabel, 100, 0, 1, g, ox + sp.width + 6, y2 + (24 - Constants.fontHeight), Constants.shadowText);
            ScreenRenderer.drawNumber(price, false, 2, g, panelWidth - 8, y2 + 5);
        }
        // The money row sits 27 pixels below the price row and is drawn whether or not an item is
        // selected.
        y2 += 27;
        sp.draw(g, ox + 2, y2 + 22 - sp.height);
        ScreenRenderer.drawWrappedText(ResourceCache.getString(ResourceCache.STR_MONEY), 100, 0, 1, g, ox + sp.width + 6, y2 + (24 - Constants.fontHeight), Constants.shadowText);
        ScreenRenderer.drawNumber(game.money, false, 2, g, panelWidth - 8, y2 + 5);
        ScreenRenderer.drawFrameStyledAlt(g, panelX, panelY, panelWidth, panelHeight, 0);
        return false;
    }

    public final void afterRenderItem(final Graphics g, final int depth, final ItemEntry t, final int x, final int y)
    {
        final int sel = layout.getState(depth, (byte) 0);
        if ((sel == 0) && (t != null))
        {
            final Item item = (Item) goods.elementAt(t.index);
            // Sell mode adds the held count at the row's right edge, inset by the scroll marker
            // width.
            if (!buyMode)
            {
                ScreenRenderer.drawNumber(item.count - item.useCount, false, 2, g, x + (layout.width - layout.scrollMark - 6), y);
            }
        }
    }

    public final boolean renderDetail(final Graphics g, final ItemEntry t)
    {
        // Draws the entry's description in the area starting at descTop.
        ScreenRenderer.drawColoredText(g, t.description, panelX + 10, descTop, panelWidth - 16, 2);
        return true;
    }
}
