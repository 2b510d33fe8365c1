package pe;

import javax.swing.JLabel;

/**
 * A label that shows an image.
 */
public class ImageLabel extends JLabel {
}
