/*
 * Desktop pane that shows an image in its frame-content layer and keeps it centered as the pane is
 * resized. setImage must be called before any resize, because componentResized uses the label and
 * icon size that setImage stores.
 */
package pe;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;

public class JDesktopImagePane extends JDesktopPane implements ComponentListener {

   int iconW;
   int iconH;
   JLabel imageLabel;

   public void setImage(ImageIcon icon) {
      imageLabel = new JLabel(icon);
      iconW = icon.getIconWidth();
      iconH = icon.getIconHeight();
      addComponentListener(this);

      imageLabel.setBounds(0, 0, iconW, iconH);
      add(imageLabel, JLayeredPane.FRAME_CONTENT_LAYER);
   }

   public void componentHidden(ComponentEvent e) {

   }

   public void componentMoved(ComponentEvent e) {

   }

   // Keeps the image centered, but never moves it past the top-left corner
   public void componentResized(ComponentEvent e) {
      int w = getSize().width;
      int h = getSize().height;
      // For example, a pane 800 wide with a 600 wide icon gives x = 100; a 1000 wide icon gives
      // -100, which is clamped to 0.
      int x = (w - iconW)/2;
      int y = (h - iconH)/2;
      if (x < 0) x = 0;
      if (y < 0) y = 0;
      imageLabel.setLocation(x, y);
   }

   public void componentShown(ComponentEvent e) {

   }
}
