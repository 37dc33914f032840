/*
 * Shows three intro images in turn on a white screen, then asks the game to run the stage command
 * with arguments 0 and 1. All images are loaded on activation and unloaded, followed by a garbage
 * collection, on deactivation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageScene extends Screen
{
    private int timer;
    private int stageIndex;
    private int[] stageIds = new int[] { ResourceCache.INTRO_IMAGE_1, ResourceCache.INTRO_IMAGE_2, ResourceCache.INTRO_IMAGE_3 };

    public StageScene(final GameScreen g)
    {
        super(g);
    }

    public final void onActiveChanged(final boolean isActive)
    {
        if (isActive)
        {
            for (int i = 0; i < stageIds.length; ++i)
            {
                ResourceCache.loadSprite(stageIds[i]);
            }
            stageIndex = 0;
            timer = 0;
        }
        else
        {
            for (int i = 0; i < stageIds.length; ++i)
            {
                ResourceCache.unloadSprite(stageIds[i]);
            }
            System.gc();
        }
    }

    public final void update()
    {
        // The third image stays twice as long. With frameDelay 10, timer must exceed 20 (or 40),
        // so each image lasts 21 (or 41) updates.
        final int waitSeconds = (stageIndex == 2) ? 4 : 2;
        if (timer > Constants.frameDelay * waitSeconds)
        {
            if (stageIndex < stageIds.length - 1)
            {
                ++stageIndex;
                timer = 0;
            }
            else
            {
                game.queueArgs(new String[] { "stage", String.valueOf(0), String.valueOf(1) }, false);
            }
        }
        ++timer;
    }

    public final void render(final Graphics g)
    {
        g.setColor(16777215);
        g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
        Sprite sprite;
        // A null sprite leaves only the white fill.
        if ((sprite = ResourceCache.loadSprite(stageIds[stageIndex])) != null)
        {
            sprite.draw(g, (Constants.screenWidth - sprite.width) / 2, (Constants.screenHeight - sprite.height) / 2);
        }
    }
}
