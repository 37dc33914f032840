package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image cut row-major into frames of width x height; frame 0 is top-left.
// Every draw clips to the frame and the caller's clip, and restores the clip.
public final class Sprite {
   public int width;    // frame size
   public int height;
   private Image image;
   private int cols;
   private int frameCount;

   // len < 0: the PNG runs to the end of the stream; else it is len bytes.
   public Sprite(DataInputStream in, int len, int w, int h) throws IOException {
      if(len < 0) {
         image = Image.createImage(in);
      } else {
         byte[] data = new byte[len];
         in.readFully(data);
         image = Image.createImage(data, 0, len);
      }

      width = w;
      height = h;
      cols = w > 0 ? image.getWidth() / w : 0;
      int rows = h > 0 ? image.getHeight() / h : 0;
      if(w > 0 && cols == 0) {
         cols = 1;   // image narrower than a frame: one clipped frame
      }
      if(h > 0 && rows == 0) {
         rows = 1;
      }
      frameCount = cols * rows;
   }

   public final void draw(Graphics g, int x, int y) {
      paint(g, 0, x, y, 0, 0, width, height);
   }

   public final void draw(Graphics g, int frame, int x, int y) {
      paint(g, frame, x, y, 0, 0, width, height);
   }

   public final void drawFrame(Graphics g, int frame, int x, int y) {
      paint(g, frame, x, y, 0, 0, width, height);
   }

   public final void drawFrameAt(Graphics g, int x, int y) {
      paint(g, 0, x, y, 0, 0, width, height);
   }

   public final void drawFrameAt(Graphics g, int frame, int x, int y) {
      paint(g, frame, x, y, 0, 0, width, height);
   }

   // Frame 0 with its origin at (x,y); only (sx,sy,w,h) of it shows.
   public final void drawRegion(Graphics g, int x, int y, int sx, int sy, int w, int h) {
      paint(g, 0, x, y, sx, sy, w, h);
   }

   public final void drawRegion(Graphics g, int frame, int x, int y, int sx, int sy, int w, int h) {
      paint(g, frame, x, y, sx, sy, w, h);
   }

   // Draws part (sx,sy,w,h) of a frame whose origin is at (x,y).
   private void paint(Graphics g, int frame, int x, int y, int sx, int sy, int w, int h) {
      if(frame < 0 || frame >= frameCount) {
         return;
      }

      // The part, cut to the frame.
      int left = sx < 0 ? 0 : sx;
      int top = sy < 0 ? 0 : sy;
      int right = sx + w > width ? width : sx + w;
      int bottom = sy + h > height ? height : sy + h;
      if(right <= left || bottom <= top) {
         return;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.clipRect(x + left, y + top, right - left, bottom - top);
      if(g.getClipWidth() > 0 && g.getClipHeight() > 0) {
         g.drawImage(image, x - frame % cols * width, y - frame / cols * height, Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(clipX, clipY, clipW, clipH);
   }
}
