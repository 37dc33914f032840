package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// View 4: the walkable map. Holds the tile layers, the actors (actor 0 is the
// hero), tile events, random encounters and the camera. The map picture lives
// in ScreenRenderer's wrap-around screen buffer, which is redrawn whole when
// dirty and in strips when the camera moves; load/refresh/setTile/panTo only
// set dirty, because the buffer may not exist then (title screen).
public final class SceneMap extends Screen {
    /**
     * Map view size in pixels; the camera code assumes the view is the whole screen.
     */
    private static final int W = Constants.SCREEN_WIDTH;
    private static final int H = Constants.SCREEN_HEIGHT;
    private static final byte HERO_ANIM = 2;   // frame speed index of the hero

    public int sceneId;
    public int mapCols;
    public int mapRows;
    public byte[] mapLayer;            // attributes: < 7 walkable; actors mark their cell
    public Object[] entryScript;
    public boolean saveAllowed;
    public short[] blockedCells = new short[0];   // col,row pairs where saving is refused
    public int savedMode;              // kept in the save only
    public Actor centerActor;          // followed by the camera; null while panning
    public int cameraX;                // screen = world + camera
    public int cameraY;
    public boolean dirty = true;       // screen buffer must be redrawn whole

    private int tileset;               // sprite id 2000 + n, 16x16 frames
    private byte[] ground;             // tile frame per cell, 0 = black
    private short[] eventCells;        // col,row pairs
    private Object[] eventScripts;
    private int encounterRate;         // percent per step
    private Object[] encounters;       // complete "fight ..." lines
    private Vector actors = new Vector();
    private Actor[] order = new Actor[0];
    private boolean inputEnabled = true;
    private int panX;
    private int panY;
    private int panSpeed;
    private boolean panning;           // holds the script (busyCount) until the pan ends
    private int bufX;                  // camera the screen buffer shows
    private int bufY;

    public SceneMap(GameScreen game) {
        super(game);
    }

    public final void reset() {
        actors.removeAllElements();
        centerActor = null;
        entryScript = null;
        eventCells = null;
        eventScripts = null;
        encounters = null;
        encounterRate = 0;
        savedMode = 0;
        inputEnabled = true;
        endPan();
        // endPan runs first so a pan still holding the script gives back its busyCount.
        panSpeed = 0;
        // tileset is 0 before the first load, so there is nothing to unload.
        if (tileset > 0) {
            ResourceCache.unloadSprite(tileset);
        }
        dirty = true;
    }

    // Reads /scene/<id>.sce (big-endian):
    //   short tileset, short cols, short rows
    //   byte[cols*rows] ground tiles, byte[cols*rows] attributes
    //   boolean saveAllowed
    //   str blocked cells "c r c r ..."      (SaveManager.readShortFields)
    //   str entry script                      (SaveManager.readFields)
    //   short n, n x {short col, short row, str script}
    //   u8 encounter rate, str encounter lines ("fight ...;fight ...")
    // Then creates the hero (actor 0) at col,row facing dir.
    public final void load(DataInputStream in, int id, int col, int row, int dir) {
        sceneId = id;
        // Any read error, including a short file, comes out as a bare RuntimeException.
        try {
            short[] header = new short[3];
            SaveManager.readShortsInto(in, header);
            // Tileset sprite ids start at 2000, e.g. header value 3 gives sprite 2003.
            tileset = 2000 + header[0];
            mapCols = header[1];
            mapRows = header[2];
            // Both layers hold one byte per cell at index row * mapCols + col.
            ground = new byte[mapCols * mapRows];
            in.readFully(ground);
            mapLayer = new byte[mapCols * mapRows];
            in.readFully(mapLayer);
            saveAllowed = in.readBoolean();
            blockedCells = SaveManager.readShortFields(in);
            // An empty array instead of null, so readers of blockedCells need no null check.
            if (blockedCells == null) {
                blockedCells = new short[0];
            }
            entryScript = SaveManager.readFields(in);
            int n = in.readShort();
            // Two shorts per event: event i's column at 2i and its row at 2i + 1.
            eventCells = new short[n * 2];
            eventScripts = new Object[n];
            for (int i = 0; i < n; i++) {
                eventCells[i * 2] = in.readShort();
                eventCells[i * 2 + 1] = in.readShort();
                eventScripts[i] = SaveManager.readFields(in);
            }
            encounterRate = in.readUnsignedByte();
            encounters = SaveManager.readFields(in);
        } catch (Exception e) {
            throw new RuntimeException();
        }
        // last: placing the hero re-centres the camera on the loaded map
        Actor hero = new Actor(0, leaderName(), col, row, (byte) dir, (byte) 0,
                game.speedLevel, HERO_ANIM, ResourceCache.getSpriteTable(game.animName),
                game.restorePlayer ? 1099 : game.leaderId, ResourceCache.getControl("manual"),
                null, (byte) 0, null);
        hero.manual = true;
        hero.setMap(mapCols, mapRows, mapLayer);
        // Replaces any actor 0 still held from an earlier load.
        addActor(hero);
        centerActor = hero;
        refresh();
    }

    // Name of the party member drawn by leaderId, else of the first member.
    private String leaderName() {
        Vector party = game.players;
        for (int i = 0; i < party.size(); i++) {
            Hero h = (Hero) party.elementAt(i);
            // leaderId is typeId + 1000, e.g. leaderId 1002 matches typeId 2.
            if (h.typeId == game.leaderId - 1000) {
                return h.name;
            }
        }
        // null when the party is empty.
        return party.size() > 0 ? ((Hero) party.elementAt(0)).name : null;
    }

    /**
     * First actor with this id; addActor keeps ids unique.
     */
    public final Actor getActor(int id) {
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.typeIndex == id) {
                return a;
            }
        }
        return null;
    }

    // Id of the actor holding a cell, or -1.
    public final int actorIdAt(int col, int row) {
        // -1 means no actor holds the cell, which tryMove reads as a terrain block.
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.tileColumn == col && a.tileRow == row) {
                return a.typeIndex;
            }
        }
        return -1;
    }

    // Adds a placed actor; one with the same id is replaced.
    public final void addActor(Actor actor) {
        Actor old = getActor(actor.typeIndex);
        if (old != null) {
            // The cell stays held, so old is not flushed; the new actor takes over the attribute
            // old saved, not old's mark.
            if (old.tileColumn == actor.tileColumn && old.tileRow == actor.tileRow) {
                actor.tileValue = old.tileValue;
            } else {
                old.flush();
            }
            actors.removeElement(old);
        }
        actors.addElement(actor);
    }

    public final void removeActor(int id) {
        Actor a = getActor(id);
        if (a != null) {
            a.flush();
            actors.removeElement(a);
        }
    }

    public final void setLeader(int imageId) {
        Actor hero = getActor(0);
        if (hero != null) {
            hero.label = leaderName();
            // While restorePlayer is set the hero keeps picture 1099.
            if (!game.restorePlayer) {
                hero.spawnIndex = imageId;
            }
        }
    }

    // Layer 0 = ground tile, any other = attribute.
    public final void setTile(int layer, int col, int row, int value) {
        int i = row * mapCols + col;
        // Only ground changes the picture, so only it marks the buffer dirty.
        if (layer == 0) {
            ground[i] = (byte) value;
            dirty = true;
            return;
        }
        // A held cell shows the actor's mark; the new attribute goes into the saved value so it is
        // kept when the actor leaves.
        for (int k = 0; k < actors.size(); k++) {
            Actor a = (Actor) actors.elementAt(k);
            if (a.tileColumn == col && a.tileRow == row) {
                a.tileValue = (short) value;   // flush() writes it back
                return;
            }
        }
        mapLayer[i] = (byte) value;
    }

    public final Object[] getEvents(int col, int row) {
        // Checks eventCells for null first; after reset both event arrays are null.
        for (int i = 0; eventCells != null && i < eventScripts.length; i++) {
            if (eventCells[i * 2] == col && eventCells[i * 2 + 1] == row) {
                return (Object[]) eventScripts[i];
            }
        }
        return null;
    }

    // Random encounter roll for one hero step (GameScreen.updateSprites
    // skips it while noFight or restorePlayer is set).
    public final void updateActors() {
        // With no encounters or a zero rate no random number is drawn.
        if (encounters != null && encounterRate > 0 && SaveManager.randomInt(100) < encounterRate) {
            game.queueArgs((Object[]) encounters[SaveManager.randomInt(encounters.length)], false);
        }
    }

    // While disabled, manual actors (the hero) stop reading keys.
    public final void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    // Detaches the camera and moves it to centre on a world point, speed px
    // per tick (0 = at once); the script waits until it gets there.
    public final void panTo(int x, int y, int speed) {
        // Detaching the camera is what makes update glide it toward panX/panY; with speed 0 the
        // next update jumps there.
        centerActor = null;
        panX = x;
        panY = y;
        panSpeed = speed;
        // One busyCount hold per pan, however often panTo is called before it ends; endPan
        // releases exactly that one.
        if (speed > 0 && !panning) {
            panning = true;
            game.busyCount++;
        }
    }

    private void endPan() {
        if (panning) {
            panning = false;
            game.busyCount--;
        }
    }

    // Jumps the camera to its target.
    public final void refresh() {
        cameraX = aimX();
        cameraY = aimY();
        dirty = true;
    }

    private int aimX() {
        return aim(centerActor != null ? centerActor.pixelX + 11 : panX, mapCols * 16, W);
    }

    private int aimY() {
        return aim(centerActor != null ? centerActor.pixelY + 16 : panY, mapRows * 16, H);
    }

    // Camera offset centring px, kept inside the map; a small map is centred.
    private static int aim(int px, int mapSize, int view) {
        // Example, 30-column map (480 px) and view 176: px 100 gives -12, px 50 gives 0, px 470
        // gives -304; a 160-px map gives +8.
        if (mapSize <= view) {
            return (view - mapSize) / 2;
        }
        return -Math.max(0, Math.min(px - view / 2, mapSize - view));
    }

    public final void onActiveChanged(boolean active) {
        if (active) {
            ScreenRenderer.createScreenBuffer();
            // The buffer holds nothing useful after activation, so the next sync redraws it whole.
            dirty = true;
        }
    }

    public final void update() {
        // Works on a copy, so actors removed or added by a script this tick don't upset the loop.
        Object[] list = new Object[actors.size()];
        actors.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            Actor a = (Actor) list[i];
            if (actors.indexOf(a) >= 0) {   // scripts may remove actors or load a scene
                // A manual actor is refreshed only while input is enabled; every other actor
                // always is.
                a.autoRefresh = inputEnabled || !a.manual;
                a.update();
            }
        }
        int x = aimX();
        int y = aimY();
        // Glide only while detached with a pan speed; otherwise the camera jumps to its aim.
        if (centerActor == null && panSpeed > 0) {
            cameraX = ActorRule.approach(cameraX, x, panSpeed);
            cameraY = ActorRule.approach(cameraY, y, panSpeed);
        } else {
            cameraX = x;
            cameraY = y;
        }
        // The pan ends on arrival or when an actor takes the camera back, which lets the script go
        // on.
        if (centerActor != null || cameraX == x && cameraY == y) {
            endPan();
        }
        syncBuffer();
    }

    // Brings the screen buffer to the current camera.
    private void syncBuffer() {
        // With no buffer yet, nothing is drawn and bufX/bufY stay put; dirty stays set, so the
        // first real sync redraws everything.
        if (ScreenRenderer.screenGraphics == null || ground == null) {
            return;
        }
        Sprite tiles = ResourceCache.loadSprite(tileset);
        if (tiles == null) {
            return;
        }
        // Visible cells, end exclusive, e.g. cameraX -40 gives columns 2 up to 14 ((176 + 40 + 15)
        // / 16).
        int c0 = Math.max(0, -cameraX / 16);
        int r0 = Math.max(0, -cameraY / 16);
        int c1 = Math.min(mapCols, (W - cameraX + 15) / 16);
        int r1 = Math.min(mapRows, (H - cameraY + 15) / 16);
        int dx = cameraX - bufX;
        int dy = cameraY - bufY;
        // A shift of a whole screen or more leaves no pixels to reuse.
        if (dirty || Math.abs(dx) >= W || Math.abs(dy) >= H) {
            ScreenRenderer.clearScreenBuffer();
            ScreenRenderer.drawTileMap(tiles, ground, cameraX, cameraY, mapCols, c0, r0, c1, r1);
            dirty = false;
        } else if (dx != 0 || dy != 0) {
            // Reuse the shifted pixels and draw only the strips that came into view.
            ScreenRenderer.scrollBy(dx, dy);
            // world pixels that came into view: [lo, hi)
            if (dx != 0) {
                // Visible world x is [-camera, W - camera). Example: bufX -40 to cameraX -48 gives
                // lo 216, hi 224, so column 13 is drawn.
                int lo = dx < 0 ? W - bufX : -cameraX;
                int hi = dx < 0 ? W - cameraX : -bufX;
                // Clamped to the map, so strips outside it stay as cleared.
                for (int c = Math.max(0, lo / 16); c <= Math.min(mapCols - 1, (hi - 1) / 16); c++) {
                    ScreenRenderer.drawTileMapAxis(tiles, false, ground, cameraX, cameraY, mapCols, r0, r1, c);
                }
            }
            if (dy != 0) {
                int lo = dy < 0 ? H - bufY : -cameraY;
                int hi = dy < 0 ? H - cameraY : -bufY;
                for (int r = Math.max(0, lo / 16); r <= Math.min(mapRows - 1, (hi - 1) / 16); r++) {
                    ScreenRenderer.drawTileMapAxis(tiles, true, ground, cameraX, cameraY, mapCols, c0, c1, r);
                }
            }
        }
        // The buffer now shows this camera; the next sync measures its shift from here.
        bufX = cameraX;
        bufY = cameraY;
    }

    public final void render(Graphics g) {
        // Syncs again in case the camera changed after update.
        syncBuffer();
        g.setClip(0, 0, W, H);
        if (ScreenRenderer.screenImage != null) {
            ScreenRenderer.drawScrolledImage(g, 0, 0, W, H);
            g.setClip(0, 0, W, H);
        }
        drawMarks(g, true);
        // actors sorted by pixelY, lower ones in front
        int n = actors.size();
        // The sort array only grows and is reused between frames.
        if (order.length < n) {
            order = new Actor[n];
        }
        // Insertion sort on strict >, so actors with equal pixelY keep their list order and the
        // later one is drawn on top.
        for (int i = 0; i < n; i++) {
            Actor a = (Actor) actors.elementAt(i);
            int j = i;
            for (; j > 0 && order[j - 1].pixelY > a.pixelY; j--) {
                order[j] = order[j - 1];
            }
            order[j] = a;
        }
        for (int i = 0; i < n; i++) {
            order[i].draw(g, cameraX, cameraY);
            // Clears each slot so the array holds no actor after the frame.
            order[i] = null;
        }
        drawMarks(g, false);
        // A picture set on the game is drawn centred over the map and the actors.
        if (game.imageId > 0) {
            Sprite picture = ResourceCache.loadSprite(game.imageId);
            if (picture != null) {
                picture.draw(g, 0, (W - picture.width) / 2, (H - picture.height) / 2);
            }
        }
        ScreenRenderer.drawCornerDecor(g);
    }

    // game.effects holds groups {id, col, row, behind}: picture 3000+id standing
    // on that cell like an actor, drawn before the actors when behind != 0.
    private void drawMarks(Graphics g, boolean behind) {
        Vector marks = game.effects;
        // Complete groups of four only; a trailing partial group is skipped.
        for (int i = 0; i + 3 < marks.size(); i += 4) {
            if ((((Integer) marks.elementAt(i + 3)).intValue() != 0) == behind) {
                Sprite s = ResourceCache.loadSprite(3000 + ((Integer) marks.elementAt(i)).intValue());
                if (s != null) {
                    int x = ((Integer) marks.elementAt(i + 1)).intValue() * 16;
                    int y = ((Integer) marks.elementAt(i + 2)).intValue() * 16;
                    // Centred on the cell and standing on its bottom edge, e.g. a 24 x 32 sprite
                    // on column 2, row 2 is drawn at world (28, 16).
                    s.draw(g, 0, cameraX + x - (s.width - 16) / 2, cameraY + y - s.height + 16);
                }
            }
        }
    }
}
