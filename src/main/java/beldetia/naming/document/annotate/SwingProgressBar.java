/*
 * Swing panel that shows a percentage bar, a status message and Hide and Cancel buttons. start
 * places the panel in an undecorated, always-on-top popup window centred on the screen, and
 * showProgress updates the bar and text. Hide only hides that window, while Cancel or closing the
 * window ends the whole JVM.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.util.JDK7;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class SwingProgressBar extends JPanel {
	
	private JFrame frame;
	
    /**
     * Range 0 to 100, so showProgress expects a percentage; the bar's model clamps values outside
     * that range.
     */
    private JProgressBar progressBar = new JProgressBar(0, 100);
    private JLabel message;
    private JButton hide;
    private JButton cancel;

    SwingProgressBar(String initialMessage) {
        super(new BorderLayout());
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(300, 25));
        this.message = new JLabel(initialMessage);
        message.setPreferredSize(new Dimension(300, (int) message.getPreferredSize().getHeight()));
        
        JPanel panel = new JPanel();
        panel.add(progressBar);

        hide = new JButton("Hide");
		hide.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				// frame is null until start runs, so Hide does nothing before then.
				if (SwingProgressBar.this.frame != null) {
					frame.setVisible(false);
				}
			}
		});
        
        cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
                // Exits the whole application with status 1 rather than just stopping the
                // annotation.
                System.exit(1);
            }
        });
        
        JPanel buttons = new JPanel();
        buttons.add(hide);
        buttons.add(cancel);
        buttons.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 20));

        add(panel, BorderLayout.PAGE_START);
        add(this.message, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
    }

    void start() {
    	frame = new JFrame("BeldeTia Document Annotate");
    	// Closing the window exits the JVM, the same as Cancel.
    	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	frame.setUndecorated(true);
    	frame.setAlwaysOnTop(true);
    	setFloating(frame);
    	setOpaque(true); //content panes must be opaque

    	frame.setContentPane(this);

    	//Display the window.
    	frame.pack();
    	frame.setLocationRelativeTo(null);
    	frame.setVisible(true);
    }

    private void setFloating(JFrame frame) {
		JDK7.setWindowTypePopup(frame);
	}

	void stop() {
    	// Hides this panel only; the frame created by start keeps its visibility.
    	setVisible(false);
    }

    void showProgress(double progress, String message) {
    	// The fraction is cut off, not rounded, e.g. 42.9 shows as 42.
    	progressBar.setValue((int) progress);
    	this.message.setText(message);
    }
    
}
