package unnamed;

import javax.microedition.lcdui.Graphics;

// View 0: routes to the intro (param 0) or to the title menu (param 1, and 2
// after a lost battle). Both are built on first use; the intro is dropped after.
public final class WorldView extends Screen {
    private StageScene intro;
    private ArchiveScreen title;
    private Screen current;

    public WorldView(GameScreen game) {
        super(game);
    }

    public final void onActiveChanged(boolean active) {
        if (active) {
            if (stateCode == 0) {
                if (intro == null) {
                    intro = new StageScene(game);
                }
                current = intro;
            } else {
                if (title == null) {
                    title = new ArchiveScreen(game);
                }
                current = title;
            }
            current.activate(true, stateCode);
        } else if (current != null) {
            current.activate(false, stateCode);
            if (current == intro) {
                intro = null;
            }
            current = null;
        }
    }

    public final void update() {
        if (current != null) {
            current.update();
        }
    }

    public final void render(Graphics g) {
        if (current != null) {
            current.render(g);
        }
    }
}
