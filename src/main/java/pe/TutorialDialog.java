/*
 * Non-modal dialog that steps through two parallel lists, image file names and texts, showing one
 * pair at a time. StandardDialog's hooks are overridden here: createToolBar and createMainPanel
 * build the controls, and fillData shows the first pair. Previous and Next move currentImage
 * within bounds, redraw it and update which buttons are enabled. texts needs an entry for every
 * image index.
 */
package pe;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

/**
 * Dialog stepping through tutorial images, each with its text.
 */
public class TutorialDialog extends StandardDialog {
	private JLabel imageLabel;
	private ImageLabel imageLabel2;
	/**
	 * Entry i pairs with entry i of texts.
	 */
	private Vector imageFilenames;
	private JTextArea textArea;
	/**
	 * Shared index into both vectors, kept between 0 and imageFilenames.size()-1 by the navigation
	 * checks.
	 */
	private int currentImage = 0;
	private Vector texts;
	private JButton previousButton;
	private JButton nextButton;

	public TutorialDialog(ProjectClient projectClient, Vector imageFilenames, Vector texts) {
		super(projectClient);
		this.imageFilenames = imageFilenames;
		this.texts = texts;
	}

	/**
	 * Implements the method defined in parent class.
	 */
	protected String getDialogTitle() {
		return translate("id_tutorial_dialog");
	}

	/**
	 * Implements the method defined in parent class.
	 */
	protected Dimension getDialogSize() {
		return new Dimension(550, 450);
	}

	/**
	 * Non-modal, so the main window stays usable while the tutorial is open.
	 */
	protected boolean isDialogModal() {
		return false;
	}
	
	/**
	 * Implements the method defined in parent class.
	 */
	protected boolean fillData() {
		// Relies on the text area, label and buttons already existing.
		showCurrentImage();
		return true;
	}

	/**
	 * Implements the method defined in parent class.
	 */
	protected boolean saveData() {
		return true;
	}

	/**
	 * Implements the method defined in parent class.
	 */
	protected boolean cancelDialog() {
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == previousButton) {
			if (currentImage>0) {
				currentImage--;
				showCurrentImage();
			}
		} else if (e.getSource() == nextButton) {
			// With 3 images and currentImage at 2, Next does nothing.
			if (currentImage<imageFilenames.size()-1) {
				currentImage++;
				showCurrentImage();
			}
		}
		// Runs after any navigation, so the parent still handles cancel and its other buttons.
		super.actionPerformed(e);
	}

	/**
	 * Implements the method defined in parent class.
	 */
	protected JToolBar createToolBar(Color bg) {
		JToolBar toolBar = new JToolBar();
		toolBar.setBackground(bg);
		toolBar.setFloatable(false);

		// Assigns the inherited cancelButton field, so the parent's handling recognizes it.
		cancelButton = createButton(this, "id_cancel", "icons/cancel.gif", bg);
		previousButton = createButton(this, "id_previous", "icons/leftarr.gif", bg);
		nextButton = createButton(this, "id_next", "icons/rightarr.gif", bg);
		toolBar.add(cancelButton);
		toolBar.add(previousButton);
		toolBar.add(nextButton);
		return toolBar;
	}

	/**
	 * Implements the method defined in parent class.
	 */
	protected JPanel createMainPanel(Color bg) {
		// Null layout: every child is placed by its own setBounds.
		JPanel mainPanel = new JPanel(null);
		mainPanel.setBackground(bg);

		// Text
		textArea = createTextAreaWhite(mainPanel, 50, 10, 450, 100);
		// imageLabel
		imageLabel = new JLabel();
		// Placed under the text area, which spans y 10 to 110, so the image runs from y 120 to
		// 370.
		imageLabel.setBounds(25, 120, 500, 250);
		mainPanel.add(imageLabel);

		return mainPanel;
	}

	private void showCurrentImage() {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException if texts is shorter than
		// imageFilenames.
		textArea.setText((String)texts.elementAt(currentImage));
		String imageName = (String) imageFilenames.elementAt(currentImage);
		ImageIcon backIcon = new ImageIcon(imageName);
		imageLabel.setIcon(backIcon);
		enableButtons();
		repaint();
	}

	private void enableButtons() {
		// With a single image, both buttons end up disabled.
		if (currentImage>0)
			previousButton.setEnabled(true);
		else
			previousButton.setEnabled(false);
		if (currentImage<imageFilenames.size()-1)
			nextButton.setEnabled(true);
		else
			nextButton.setEnabled(false);
	}
	
	/**
	 * Creates a white non-editable text area.
	 */
	private JTextArea createTextAreaWhite( Container parent, int x, int y, int width, int height) {
		// The 1x1 rows and columns do not matter; under the null layout the size comes from
		// setBounds.
		JTextArea area = new JTextArea(1, 1);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setFont(getFont());
		area.setEditable(false);
		area.setBackground(Color.white);
		area.setBounds( x, y, width, height);
		parent.add(area);
		return area;
	}
}
